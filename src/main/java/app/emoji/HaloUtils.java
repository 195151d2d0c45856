/*
 * Gathers static helpers for a VPN client. They parse numeric IP literals strictly and check that
 * public egress addresses are globally routable. They decode the big-endian frame batches and TLS
 * pairs returned by the native layer, and read size-tagged fields from a Parcel. They also map
 * credential type strings to exception and response objects, encode P-256 public keys, sign
 * canonical payloads, patch key dispatch and text layout on releases before API 28, and open the
 * native TLS packet tunnel. Parcel reads follow one order: readObjectHeader returns the end
 * position, each field reader repositions past its declared size, and checkNoOverread confirms the
 * position lands on that end.
 */
package app.emoji;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.icu.text.DecimalFormatSymbols;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextDirectionHeuristic;
import android.text.TextDirectionHeuristics;
import android.text.TextPaint;
import android.text.method.PasswordTransformationMethod;
import android.util.SparseArray;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import b0.j_2;

import c0.o_2;

import c4.i_2;

import com.lightningflow.halo.R;
import com.lightningflow.halo.sdpn.HaloSdpnNative;

import app.common.util.AppUtils;

import d0.d_2;

import e4.c_2;

import h.c1_2;

import h4.f_2;
import h4.m_2;
import h4.n_2;

import app.halo.RelayConnectTask;
import app.halo.InputChecks;

import java.io.Closeable;
import java.io.IOException;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.WeakHashMap;

import org.json.JSONException;
import org.json.JSONObject;

import app.protection.HaloSdpnControlRegistration;
import app.protection.PacketSession;
import app.protection.PublicEgress;
import app.protection.SdpnOutput;
import app.protection.SdpnSession;
import app.protection.SocketConnection;
import app.protection.PinnedTlsOutput;

import r3.e;
import r3.g_2;
import r3.u_2;

import app.halo.session.ContinuityResult;
import receipt.ReceiptChecks;

import app.halo.common.HaloSupportUtils;

import app.halo.ui.ProvenSession;

import y.b0_2;
import y.c0_2;

/**
 * Declared abstract with only static members, so it is never instantiated and carries no
 * per-instance state; the static fields are the only shared mutable state.
 */
public abstract class HaloUtils {
   public static Context appContext;
   public static Boolean cachedBoolean;
   /**
    * Volatile, so a record written by one thread is seen by readers on other threads without
    * locking.
    */
   public static volatile ProvenSession cachedRecord;
   // Reflection lookups for key dispatch are resolved once and cached.
   public static boolean menuKeyLookupDone;
   /**
    * Stays null after the lookup when the action bar class has no onMenuKeyEvent(KeyEvent);
    * menuKeyLookupDone then stops the reflection probe from running again on every menu key press.
    */
   public static Method onMenuKeyEventMethod;
   public static boolean dialogListenerLookupDone;
   /**
    * Holds Dialog's private mOnKeyListener field once found and made accessible; null with
    * dialogListenerLookupDone set means the field was not found, and the lookup is not retried.
    */
   public static Field onKeyListenerField;

   /**
    * Builds a short label from a device id. The text produced by f_2.C0 and f_2.u0 is filtered to
    * letters and digits, then upper-cased with Locale.ROOT so the result does not depend on the
    * device locale. It is then passed with 8 to f_2.B0. If nothing is left after that, the bare
    * label is returned with no separator.
    */
   public static final String describeSystemId(String deviceId) {
      String stripped = f_2.u0(f_2.C0(deviceId).toString(), "android-");
      StringBuilder builder = new StringBuilder();
      int index = 0;

      // Character.isLetterOrDigit is Unicode-aware, so letters and digits from any script are
      // kept, while hyphens, colons, dots and spaces are dropped.
      for (int length = stripped.length(); index < length; index++) {
         char ch = stripped.charAt(index);
         if (Character.isLetterOrDigit(ch)) {
            builder.append(ch);
         }
      }

      String cleaned = builder.toString();
      String upper = cleaned.toUpperCase(Locale.ROOT);
      String shortId = f_2.B0(8, upper);
      if (shortId.length() == 0) {
         return "System ID";
      } else {
         return "System ID \u00b7 ".concat(shortId);
      }
   }

   /**
    * True either for any code InputChecks.isAccountErrorCode recognizes or for the one exact
    * other-account subscription code.
    */
   public static final boolean isOwnedByOtherAccount(String code) {
      return InputChecks.isAccountErrorCode(code) || code.equals("halo_subscription_owned_by_other_account");
   }

   public static boolean isRoutableIpv4(String address) {
      if (address != null) {
         List parts = f_2.y0(address, new char[]{'.'}, 6);
         // Any count other than four, such as for "1.2.3" or "1.2.3.4.5", clears the list so the
         // method falls through to false.
         if (parts.size() != 4) {
            parts = null;
         }

         if (parts != null) {
            ArrayList octets = new ArrayList<>(g_2.V(parts));
            for (String part : (List<String>) parts) {
               // A null from m_2.d0, or a value outside 0..255, returns false at once instead of
               // adding the octet.
               Integer number = m_2.d0(10, part);
               if (number != null) {
                  int octet = number.intValue();
                  if (octet < 0 || octet >= 256) {
                     number = null;
                  }

                  if (number != null) {
                     octets.add(number);
                     continue;
                  }
               }

               return false;
            }

            int first = ((Number) octets.get(0)).intValue();
            int second = ((Number) octets.get(1)).intValue();
            int third = ((Number) octets.get(2)).intValue();
            if (first != 0
               && first < 224
               && first != 10
               && first != 127
               && (first != 100 || 64 > second || second >= 128)
               && (first != 169 || second != 254)
               && (first != 172 || 16 > second || second >= 32)
               && (first != 192 || second != 168)
               && (first != 192 || second != 0 || !u_2.e0(new Integer[]{0, 2}).contains(third))
               && (first != 198 || 18 > second || second >= 20)
               && (first != 198 || second != 51 || third != 100)
               && (first != 203 || second != 0 || third != 113)) {
               return true;
            }
         }
      }

      return false;
   }

   /**
    * Routable only when InetAddress yields an Inet6Address that is none of unspecified, loopback,
    * link-local, site-local (fec0::/10), multicast, unique-local or documentation. Null and inputs
    * failing the f_2.r0 and f_2.j0 tests give false without calling InetAddress.
    */
   public static boolean isRoutableIpv6(String address) {
      if (address != null && !f_2.r0(address) && f_2.j0(address, ':')) {
         InetAddress parsed;
         try {
            // Any exception from the lookup, such as UnknownHostException for malformed text,
            // becomes false rather than propagating.
            parsed = InetAddress.getByName(address);
         } catch (Exception failure) {
            return false;
         }

         if (parsed instanceof Inet6Address) {
            Inet6Address ipv6 = (Inet6Address) parsed;
            byte[] bytes = ipv6.getAddress();
            // fc00::/7 unique local range
            boolean uniqueLocal = (bytes[0] & 0xfe) == 252;
            // 2001:db8::/32 documentation range
            boolean documentation = (bytes[0] & 0xff) == 32 && (bytes[1] & 0xff) == 1 && (bytes[2] & 0xff) == 13
               && (bytes[3] & 0xff) == 184;
            // Example: fd12::1 has first byte 0xfd, and 0xfd & 0xfe is 0xfc (252), so it counts as
            // unique-local and is rejected; 2400::1 starts with 0x24 and passes every test.
            if (!ipv6.isAnyLocalAddress()
               && !ipv6.isLoopbackAddress()
               && !ipv6.isLinkLocalAddress()
               && !ipv6.isSiteLocalAddress()
               && !ipv6.isMulticastAddress()
               && !uniqueLocal
               && !documentation) {
               return true;
            }
         }
      }

      return false;
   }

   /**
    * Both families must be routable; a pair with only one valid address is refused.
    */
   public static boolean isRoutableAddressPair(String ipv4, String ipv6) {
      return isRoutableIpv4(ipv4) && isRoutableIpv6(ipv6);
   }

   /**
    * Walks the indices of the c_2 range over 0 to expected.length - 1, returning false at the
    * first index where data[offset + index] differs from expected[index], and true once the e4.b
    * iterator's e flag is false. The caller must make sure data holds at least offset +
    * expected.length bytes, or the access throws ArrayIndexOutOfBoundsException.
    */
   public static final boolean regionMatches(byte[] expected, byte[] data, int offset) {
      e4.a_2 range = new c_2(0, expected.length - 1, 1);
      if (!(range instanceof Collection) || !((Collection) range).isEmpty()) {
         Iterator iterator = range.iterator();
         int index;
         do {
            e4.b step = (e4.b) iterator;
            if (!step.e) {
               return true;
            }
            index = step.nextInt();
         } while (data[offset + index] == expected[index]);
         return false;
      }

      return true;
   }

   /**
    * Turns hex groups into Integer values: every group from f_2.y0 must be one to four characters,
    * each a digit or a letter a to f in either case. So "fe80" gives 65152, while "", "12345" or
    * "g1" throw the generic invalid-literal code.
    */
   public static final List parseIpv6Groups(String groupsText) {
      // Empty text returns r3.m_2.c without splitting; this matters for "::" literals, where the
      // text before or after the double colon can be empty.
      if (groupsText.length() == 0) {
         return r3.m_2.c;
      }

      Iterable groups = f_2.y0(groupsText, new char[]{':'}, 6);
      ArrayList values = new ArrayList<>(g_2.V(groups));
      for (String group : (Iterable<String>) groups) {
         int length = group.length();
         invalid: {
            if (1 <= length && length < 5) {
               for (int index = 0; index < group.length(); index++) {
                  char ch = group.charAt(index);
                  if (!Character.isDigit(ch)) {
                     char lower = Character.toLowerCase(ch);
                     if ('a' > lower || lower >= 'g') {
                        break invalid;
                     }
                  }
               }

               AppUtils.checkRadix(16);
               // Four hex digits cap each value at 0xffff (65535), so it always fits the two bytes
               // it is later written into.
               values.add(Integer.valueOf(Integer.parseInt(group, 16)));
               continue;
            }
         }

         throw new IllegalArgumentException("sdpn_android_numeric_ip_literal_invalid");
      }

      return values;
   }

   /**
    * Accepts only numeric IPv4 or IPv6 text, so the final InetAddress.getByAddress builds the
    * address directly with no DNS lookup. The f_2.j0 test for ':' chooses the IPv6 branch,
    * otherwise the text is treated as dotted IPv4. Every rejection throws IllegalArgumentException
    * with the single invalid-literal code, and any throwable leaves through sneakyThrow unchanged.
    */
   public static final InetAddress parseNumericIpLiteral(String value) {
      try {
         // Empty text is rejected, as is text that differs from the result of f_2.C0 on it.
         if (value.length() <= 0 || !value.equals(f_2.C0(value).toString())) {
            throw new IllegalArgumentException("sdpn_android_numeric_ip_literal_invalid");
         }

         boolean isIpv6 = f_2.j0(value, ':');
         int groupIndex = 0;
         byte[] bytes;
         if (isIpv6) {
            for (int index = 0; index < value.length(); index++) {
               char ch = value.charAt(index);
               // Zone ids after '%' and bracketed forms such as "[::1]" are refused outright, so
               // only bare addresses get through.
               if (ch == '%' || ch == '[' || ch == ']') {
                  throw new IllegalArgumentException("sdpn_android_numeric_ip_literal_invalid");
               }
            }

            int doubleColon = f_2.p0(value, "::", 0, false, 6);
            // The position f_2.p0 reports for "::" must equal the last occurrence of "::"; any
            // disagreement is treated as an invalid literal.
            if (doubleColon != value.lastIndexOf("::", f_2.l0(value))) {
               throw new IllegalArgumentException("sdpn_android_numeric_ip_literal_invalid");
            }

            String head;
            if (doubleColon >= 0) {
               head = value.substring(0, doubleColon);
            } else {
               head = value;
            }

            String tail;
            if (doubleColon >= 0) {
               tail = value.substring(doubleColon + 2);
            } else {
               tail = "";
            }

            List groups = parseIpv6Groups(head);
            List tailGroups = parseIpv6Groups(tail);
            int headCount = groups.size();
            int groupCount = tailGroups.size() + headCount;
            // With a double colon the explicit groups must number fewer than eight, and a list of
            // zeros filling the gap is joined by e.c0 between head and tail; without one there
            // must be exactly eight. For "2001:db8::1" the head gives two groups and the tail one,
            // so five zeros are added; "::" alone gives zero groups and eight zeros.
            if (doubleColon >= 0) {
               if (groupCount >= 8) {
                  throw new IllegalArgumentException("sdpn_android_numeric_ip_literal_invalid");
               }

               int missing = 8 - groupCount;
               ArrayList zeros = new ArrayList<>(missing);
               for (int index = 0; index < missing; index++) {
                  zeros.add(Integer.valueOf(0));
               }

               groups = e.c0(e.c0(groups, zeros), tailGroups);
            } else if (groupCount != 8) {
               throw new IllegalArgumentException("sdpn_android_numeric_ip_literal_invalid");
            }

            bytes = new byte[16];
            for (Object group : groups) {
               int nextIndex = groupIndex + 1;
               if (groupIndex < 0) {
                  r3.f_2.U();
                  throw null;
               }

               int groupValue = ((Number) group).intValue();
               // Each group goes into two bytes, high byte first: 0x2001 becomes 0x20 then 0x01 at
               // positions 0 and 1, the network order getByAddress expects.
               int byteOffset = groupIndex * 2;
               bytes[byteOffset] = (byte) (groupValue >>> 8);
               bytes[byteOffset + 1] = (byte) groupValue;
               groupIndex = nextIndex;
            }
         } else {
            List octets = f_2.y0(value, new char[]{'.'}, 6);
            if (octets.size() != 4) {
               throw new IllegalArgumentException("sdpn_android_numeric_ip_literal_invalid");
            }

            bytes = new byte[4];
            int octetIndex = 0;
            while (octetIndex < 4) {
               String octet = (String) octets.get(octetIndex);
               invalid: {
                  if (octet.length() > 0) {
                     for (int index = 0; index < octet.length(); index++) {
                        if (!Character.isDigit(octet.charAt(index))) {
                           break invalid;
                        }
                     }

                     Integer parsed = m_2.d0(10, octet);
                     if (parsed != null) {
                        int parsedValue = parsed;
                        if (parsedValue >= 0 && parsedValue < 256) {
                           bytes[octetIndex] = (byte) parsed.intValue();
                           octetIndex++;
                           continue;
                        }
                     }

                     throw new IllegalArgumentException("sdpn_android_numeric_ip_literal_invalid");
                  }
               }

               throw new IllegalArgumentException("sdpn_android_numeric_ip_literal_invalid");
            }
         }

         return InetAddress.getByAddress(bytes);
      } catch (Throwable failure) {
         throw sneakyThrow(failure);
      }
   }

   /**
    * Reads the field size from the header and throws a1.c_2, carrying the parcel, unless it equals
    * expected. The primitive readers use it so a field written with a different width is refused
    * before its value is read as the wrong type.
    */
   public static void checkFieldSize(Parcel parcel, int header, int expected) {
      int size = readFieldSize(parcel, header);
      if (size != expected) {
         String hex = Integer.toHexString(size);
         StringBuilder builder = new StringBuilder(String.valueOf(hex).length() + (String.valueOf(expected).length() + 19 + String.valueOf(size).length() + 4) + 1);
         builder.append("Expected size ");
         builder.append(expected);
         builder.append(" got ");
         builder.append(size);
         builder.append("");
         builder.append(hex);
         builder.append(")");
         throw new a1.c_2(builder.toString(), parcel);
      }
   }

   /**
    * A boolean occupies a 4-byte int, and any nonzero value reads as true.
    */
   public static boolean readBoolean(Parcel parcel, int header) {
      checkFieldSize(parcel, header, 4);
      return parcel.readInt() != 0;
   }

   /**
    * Reads count length-prefixed frames in order, each a 4-byte length in the buffer's byte order
    * (big-endian from parseFrameBatch) followed by that many bytes. Lengths must be 1 to 1048576
    * (1 MiB) and no more than what remains, so a zero-length or truncated frame throws before any
    * allocation or read past the end.
    */
   public static final ArrayList readFrameList(ByteBuffer buffer, int count) {
      ArrayList frames = new ArrayList<>(count);
      for (int index = 0; index < count; index++) {
         if (buffer.remaining() < 4) {
            throw new IllegalStateException("sdpn_android_frame_length_missing");
         }

         int length = buffer.getInt();
         if (1 > length || length >= 1048577 || length > buffer.remaining()) {
            throw new IllegalStateException("sdpn_android_frame_length_invalid");
         }

         byte[] frame = new byte[length];
         buffer.get(frame);
         frames.add(frame);
      }

      return frames;
   }

   /**
    * An int field must declare exactly 4 bytes.
    */
   public static int readIntField(Parcel parcel, int header) {
      checkFieldSize(parcel, header, 4);
      return parcel.readInt();
   }

   /**
    * A declared size of 0 means the value is absent and yields null; any other size must be
    * exactly 4.
    */
   public static Integer readIntegerField(Parcel parcel, int header) {
      int size = readFieldSize(parcel, header);
      if (size == 0) {
         return null;
      } else {
         enforceExpectedSize(parcel, size, 4);
         return parcel.readInt();
      }
   }

   /**
    * A long field must declare exactly 8 bytes.
    */
   public static long readLongField(Parcel parcel, int header) {
      checkFieldSize(parcel, header, 8);
      return parcel.readLong();
   }

   // The size sits in the header's upper half unless it is 0xffff, in which case it follows as an int.
   public static int readFieldSize(Parcel parcel, int header) {
      // Example: header 0x00080003 masks to 0x00080000, which is not 0xffff0000, so the size is
      // the upper char, 8; header 0xffff0003 instead consumes the next parcel int as the size. The
      // char cast keeps an inline size unsigned, 0 to 65534.
      return (header & -65536) != -65536 ? (char) (header >> 16) : parcel.readInt();
   }

   /**
    * Throws unless the position equals end exactly, so reading fewer bytes than the object
    * declared fails just like reading too many; call it after the last field, with the value
    * readObjectHeader returned.
    */
   public static void checkNoOverread(Parcel parcel, int end) {
      if (parcel.dataPosition() != end) {
         StringBuilder builder = new StringBuilder(String.valueOf(end).length() + 26);
         builder.append("Overread allowed size end=");
         builder.append(end);
         throw new a1.c_2(builder.toString(), parcel);
      }
   }

   /**
    * NaN has no integer equivalent, so it is refused. Otherwise Math.round rounds half up, giving
    * 3 for 2.5 and -2 for -2.5, and clamps infinities and out-of-range values to Integer.MIN_VALUE
    * or MAX_VALUE.
    */
   public static int roundToInt(float value) {
      if (Float.isNaN(value)) {
         throw new IllegalArgumentException("Cannot round NaN value.");
      } else {
         return Math.round(value);
      }
   }

   /**
    * Sets the distance from the view's top edge to its first baseline. On API 28 and later the
    * work goes to b0.i_2.m. Earlier releases set top padding to height plus the negative font top,
    * or ascent when font padding is excluded: ascent -30 with height 40 gives padding 10. A height
    * not above that magnitude leaves padding unchanged, and a negative height throws
    * IllegalArgumentException.
    */
   public static void setTopPaddingForFont(TextView view, int height) {
      if (height >= 0) {
         if (Build.VERSION.SDK_INT >= 28) {
            b0.i_2.m(view, height);
         } else {
            Paint.FontMetricsInt metrics = view.getPaint().getFontMetricsInt();
            int top;
            if (view.getIncludeFontPadding()) {
               top = metrics.top;
            } else {
               top = metrics.ascent;
            }

            if (height > Math.abs(top)) {
               view.setPadding(view.getPaddingLeft(), height + top, view.getPaddingRight(), view.getPaddingBottom());
            }
         }
      } else {
         throw new IllegalArgumentException();
      }
   }

   /**
    * Same idea for the last baseline and the bottom edge, on every API level. Bottom padding
    * becomes height minus the positive descent (or bottom), so height 20 with descent 8 gives 12.
    * A height not above it leaves padding untouched, and a negative height throws.
    */
   public static void setBottomPaddingForFont(TextView view, int height) {
      if (height >= 0) {
         Paint.FontMetricsInt metrics = view.getPaint().getFontMetricsInt();
         int bottom;
         if (view.getIncludeFontPadding()) {
            bottom = metrics.bottom;
         } else {
            bottom = metrics.descent;
         }

         if (height > Math.abs(bottom)) {
            view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), height - bottom);
         }
      } else {
         throw new IllegalArgumentException();
      }
   }

   /**
    * Signs the canonical text of payload with ECDSA over SHA-256; key must be an EC private key or
    * initSign throws InvalidKeyException. AppUtils.appendCanonicalValue fixes the exact bytes, so
    * a verifier must canonicalize the same payload identically. The DER signature is
    * base64url-encoded without padding behind the "p256-sha256:" scheme prefix.
    */
   public static final String signPayload(PrivateKey key, Map payload) throws InvalidKeyException,
         NoSuchAlgorithmException, SignatureException {
      Signature signature = Signature.getInstance("SHA256withECDSA");
      signature.initSign(key);
      StringBuilder builder = new StringBuilder();
      AppUtils.appendCanonicalValue(builder, payload);
      byte[] bytes = builder.toString().getBytes(h4.a_2.a);
      signature.update(bytes);
      return "p256-sha256:" + Base64.getUrlEncoder().withoutPadding().encodeToString(signature.sign());
   }

   /**
    * Moves past a field without decoding it, after consuming the extra size int when the header
    * uses the extended form.
    */
   public static void skipField(Parcel parcel, int header) {
      int size = readFieldSize(parcel, header);
      parcel.setDataPosition(parcel.dataPosition() + size);
   }

   /**
    * Maps a create-credential error type onto a d0.c_2. The six exact types become d0.b with a
    * fixed int each: user cancellation gives 0, interrupted 2, no options 3, provider
    * configuration 4, unknown 5 and unsupported 6. Types for which n_2.h0 holds against the
    * DOM-exception type go to HaloSupportUtils.toCredentialException. Any other type keeps its raw
    * type and message in d0.b.
    */
   public static final d0.c_2 createCreateCredentialException(String type, CharSequence message) {
      switch (type) {
         case "android.credentials.CreateCredentialException.TYPE_USER_CANCELED":
            return new d0.b(message, 0);
         case "androidx.credentials.TYPE_CREATE_CREDENTIAL_UNSUPPORTED_EXCEPTION":
            return new d0.b(message, 6);
         case "androidx.credentials.TYPE_CREATE_CREDENTIAL_PROVIDER_CONFIGURATION_EXCEPTION":
            return new d0.b(message, 4);
         case "android.credentials.CreateCredentialException.TYPE_UNKNOWN":
            return new d0.b(message, 5);
         case "android.credentials.CreateCredentialException.TYPE_INTERRUPTED":
            return new d0.b(message, 2);
         case "android.credentials.CreateCredentialException.TYPE_NO_CREATE_OPTIONS":
            return new d0.b(message, 3);
         default:
            break;
      }

      if (n_2.h0(type, "androidx.credentials.TYPE_CREATE_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION")) {
         int domTypeMarker = f0.a_2.d;
         String text;
         if (message != null) {
            text = message.toString();
         } else {
            text = null;
         }

         // A g0.a_2 from the guard or from the conversion falls back to d0.b built from the type
         // and message text, so an unrecognized DOM error still yields an exception object.
         try {
            if (!f_2.i0(type, "androidx.credentials.TYPE_CREATE_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION", false)) {
               throw new g0.a_2();
            }

            int parsedTypeMarker = f0.a_2.d;
            return (d0.c_2) HaloSupportUtils.toCredentialException(type, text);
         } catch (g0.a_2 failure) {
            return new d0.b(type, text);
         }
      }

      return new d0.b(type, message);
   }

   public static final d0.e createGetCredentialException(String type, CharSequence message) {
      switch (type) {
         case "android.credentials.GetCredentialException.TYPE_UNKNOWN":
            return new d_2(message, 4);
         case "androidx.credentials.TYPE_GET_CREDENTIAL_UNSUPPORTED_EXCEPTION":
            return new d0.f_2(message);
         case "android.credentials.GetCredentialException.TYPE_INTERRUPTED":
            return new d_2(message, 2);
         case "android.credentials.GetCredentialException.TYPE_USER_CANCELED":
            return new d_2(message, 0);
         case "android.credentials.GetCredentialException.TYPE_NO_CREDENTIAL":
            return new d0.g_2(message);
         case "androidx.credentials.TYPE_GET_CREDENTIAL_PROVIDER_CONFIGURATION_EXCEPTION":
            return new d_2(message, 3);
         default:
            break;
      }

      if (n_2.h0(type, "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION")) {
         int domTypeMarker = f0.b.e;
         String text;
         if (message != null) {
            text = message.toString();
         } else {
            text = null;
         }

         try {
            if (!n_2.h0(type, "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION")) {
               throw new g0.a_2();
            }

            int parsedTypeMarker = f0.b.e;
            return AppUtils.toDomException(type, text);
         } catch (g0.a_2 failure) {
            return new d_2(type, text);
         }
      }

      return new d_2(type, message);
   }

   /**
    * Builds a range ending before end: untilRange(2, 5) gives c_2(2, 4, 1). The Integer.MIN_VALUE
    * guard exists because end - 1 would wrap to Integer.MAX_VALUE, so that case returns c_2.f
    * instead.
    */
   public static c_2 untilRange(int start, int end) {
      return end <= Integer.MIN_VALUE ? c_2.f : new c_2(start, end - 1, 1);
   }

   /**
    * Reads the object header int and its size, then checks the low 16 bits against the object
    * marker. It returns the absolute end, start plus size, which callers keep for checkNoOverread.
    * For example, a size of 24 with the position at 8 after the header returns 32.
    */
   public static int readObjectHeader(Parcel parcel) {
      int header = parcel.readInt();
      int size = readFieldSize(parcel, header);
      int start = parcel.dataPosition();
      // 0x4f45 marks an object header
      if ((char) header != '\u4f45') {
         String message = "Expected object header. Got 0x".concat(String.valueOf(Integer.toHexString(header)));
         throw new a1.c_2(message, parcel);
      } else {
         int end = size + start;
         // end below start catches int overflow from a huge extended size, and end past dataSize
         // catches a size claiming more bytes than the parcel holds.
         if (end >= start && end <= parcel.dataSize()) {
            return end;
         } else {
            StringBuilder builder = new StringBuilder(String.valueOf(start).length() + 32 + String.valueOf(end).length());
            builder.append("Size read is invalid start=");
            builder.append(start);
            builder.append(" end=");
            builder.append(end);
            throw new a1.c_2(builder.toString(), parcel);
         }
      }
   }

   /**
    * Wraps only on API 27 and below, and only a non-null callback that is not already a j_2, so
    * repeated calls never stack wrappers; on newer releases the callback is returned as is.
    */
   public static ActionMode.Callback wrapActionModeCallback(ActionMode.Callback callback, TextView view) {
      return Build.VERSION.SDK_INT > 27 || callback instanceof j_2 || callback == null ? callback : new j_2(callback, view);
   }

   /**
    * Accepts 0 <= index < size. Out of range, a negative index is reported first. Otherwise a
    * negative size throws IllegalArgumentException, and a too-large index, such as 5 with size 5,
    * is reported against the size.
    */
   public static void checkElementIndex(int index, int size) {
      if (index >= 0 && index < size) {
         return;
      }

      String message;
      if (index >= 0) {
         if (size < 0) {
            StringBuilder builder = new StringBuilder(String.valueOf(size).length() + 15);
            builder.append("negative size: ");
            builder.append(size);
            throw new IllegalArgumentException(builder.toString());
         }

         message = HaloSupportUtils.lenientFormat("%s (%s) must be less than size (%s)", "index", index, size);
      } else {
         message = HaloSupportUtils.lenientFormat("%s (%s) must not be negative", "index", index);
      }

      throw new IndexOutOfBoundsException(message);
   }

   /**
    * Same size test as checkFieldSize, for callers like readIntegerField that must read the size
    * first to detect an absent value.
    */
   public static void enforceExpectedSize(Parcel parcel, int size, int expected) {
      if (size != expected) {
         String hex = Integer.toHexString(size);
         StringBuilder builder = new StringBuilder(String.valueOf(hex).length() + (String.valueOf(expected).length() + 19 + String.valueOf(size).length() + 4) + 1);
         builder.append("Expected size ");
         builder.append(expected);
         builder.append(" got ");
         builder.append(size);
         builder.append("");
         builder.append(hex);
         builder.append(")");
         throw new a1.c_2(builder.toString(), parcel);
      }
   }

   /**
    * Decodes a big-endian frame batch. A 16-byte header holds a 4-byte magic, a 2-byte version
    * that must be 1, a 2-byte reserved value that must be 0, and two 4-byte counts. The first
    * group of frames follows, then the second. Each check throws its own sdpn_android_frame code,
    * so the failure names the field that was wrong.
    */
   public static final SdpnOutput parseFrameBatch(byte[] data) {
      ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN);
      if (buffer.remaining() < 16) {
         throw new IllegalStateException("sdpn_android_frame_batch_truncated");
      } else if (buffer.getInt() != 1279677263) {
         throw new IllegalStateException("sdpn_android_frame_batch_magic_invalid");
      } else if (buffer.getShort() != 1) {
         throw new IllegalStateException("sdpn_android_frame_batch_version_invalid");
      } else if (buffer.getShort() != 0) {
         throw new IllegalStateException("sdpn_android_frame_batch_reserved_invalid");
      } else {
         int firstCount = buffer.getInt();
         int secondCount = buffer.getInt();
         // Each count must be 0 to 1024, which caps the capacity readFrameList allocates before
         // reading any frame. Example: counts 2 and 0 with frames of 3 and 5 bytes need 16 + 4 + 3
         // + 4 + 5 = 32 bytes.
         if (firstCount >= 0 && firstCount < 1025 && secondCount >= 0 && secondCount < 1025) {
            ArrayList firstFrames = readFrameList(buffer, firstCount);
            ArrayList secondFrames = readFrameList(buffer, secondCount);
            // Leftover bytes mean the counts and the data disagree, so the whole batch is refused
            // rather than the tail ignored.
            if (!buffer.hasRemaining()) {
               return new SdpnOutput(firstFrames, secondFrames);
            } else {
               throw new IllegalStateException("sdpn_android_frame_batch_trailing_data");
            }
         } else {
            throw new IllegalStateException("sdpn_android_frame_count_invalid");
         }
      }
   }

   /**
    * Decodes two byte arrays sent as one blob. The 16-byte header has the frame-batch layout with
    * its own magic, and its two 4-byte fields are lengths; the two payloads follow back to back.
    * Both lengths must be non-negative and add up to exactly the bytes left, so lengths 3 and 5
    * need a 24-byte input; either array may be empty.
    */
   public static final PinnedTlsOutput parseTlsPair(byte[] data) {
      ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN);
      if (buffer.remaining() < 16) {
         throw new IllegalStateException("sdpn_android_tls_pair_truncated");
      }
      if (buffer.getInt() != 1279677516) {
         throw new IllegalStateException("sdpn_android_tls_pair_magic_invalid");
      }
      if (buffer.getShort() != 1) {
         throw new IllegalStateException("sdpn_android_tls_pair_version_invalid");
      }
      if (buffer.getShort() != 0) {
         throw new IllegalStateException("sdpn_android_tls_pair_reserved_invalid");
      }

      int firstLength = buffer.getInt();
      int secondLength = buffer.getInt();
      if (firstLength < 0 || secondLength < 0) {
         throw new IllegalStateException("sdpn_android_tls_pair_length_invalid");
      }
      // The sum is taken in long so two large ints cannot overflow into a value that happens to
      // match the remaining count.
      if ((long) firstLength + secondLength != buffer.remaining()) {
         throw new IllegalStateException("sdpn_android_tls_pair_length_invalid");
      }

      byte[] first = new byte[firstLength];
      buffer.get(first);
      byte[] second = new byte[secondLength];
      buffer.get(second);
      return new PinnedTlsOutput(first, second);
   }

   /**
    * Requires 0 <= start <= end <= size. The message names the first bound found wrong: start
    * outside 0..size, then end outside it, then end before start.
    */
   public static void checkRangeBounds(int start, int end, int size) {
      if (start < 0 || end < start || end > size) {
         throw new IndexOutOfBoundsException(start >= 0 && start <= size
            ? end >= 0 && end <= size
               ? HaloSupportUtils.lenientFormat("end index (%s) must not be less than start index (%s)", Integer.valueOf(end),
                  Integer.valueOf(start)) : outOfBoundsMessage(end, size, "end index") : outOfBoundsMessage(start, size, "start index"));
      }
   }

   /**
    * Accepts only keys whose curve, generator, order and cofactor match what AlgorithmParameters
    * reports for secp256r1, compared with i_2.a; any other key throws the invalid device key code.
    * The result is the 65-byte uncompressed point, which base64url without padding renders as 87
    * characters.
    */
   public static final String encodePublicKey(ECPublicKey key) throws NoSuchAlgorithmException,
         InvalidParameterSpecException {
      AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
      parameters.init(new ECGenParameterSpec("secp256r1"));
      ECParameterSpec expected = parameters.getParameterSpec(ECParameterSpec.class);
      ECParameterSpec actual = key.getParams();
      if (!i_2.a(actual.getCurve(), expected.getCurve())
         || !i_2.a(actual.getGenerator(), expected.getGenerator())
         || !i_2.a(actual.getOrder(), expected.getOrder())
         || actual.getCofactor() != expected.getCofactor()) {
         throw new IllegalArgumentException("halo_device_public_key_invalid");
      } else {
         // Uncompressed point: 0x04 || X || Y
         byte[] prefix = new byte[]{4};
         BigInteger affineX = key.getW().getAffineX();
         // Each coordinate is forced to exactly 32 bytes, so the point is always 65 bytes whatever
         // the magnitude of X or Y.
         byte[] withX = r3.d_2.c0(prefix, toFixedSize32Bytes(affineX));
         BigInteger affineY = key.getW().getAffineY();
         byte[] point = r3.d_2.c0(withX, toFixedSize32Bytes(affineY));
         return Base64.getUrlEncoder().withoutPadding().encodeToString(point);
      }
   }

   /**
    * Builds the message for a bound outside 0..size. A negative index is reported first; otherwise
    * a negative size throws IllegalArgumentException instead of returning. In the remaining case
    * the index is reported as greater than size.
    */
   public static String outOfBoundsMessage(int index, int size, String description) {
      if (index < 0) {
         return HaloSupportUtils.lenientFormat("%s (%s) must not be negative", description, index);
      } else if (size < 0) {
         StringBuilder builder = new StringBuilder(String.valueOf(size).length() + 15);
         builder.append("negative size: ");
         builder.append(size);
         throw new IllegalArgumentException(builder.toString());
      } else {
         return HaloSupportUtils.lenientFormat("%s (%s) must not be greater than size (%s)", description, index, size);
      }
   }

   /**
    * Records suppressed on target. The same object is skipped because Throwable.addSuppressed
    * throws IllegalArgumentException on self-suppression. When y3.a_2.a holds a value below 19,
    * the Method in x3.a_2.a is invoked, and nothing is recorded if that is null. Otherwise,
    * including when y3.a_2.a is null, addSuppressed is called directly.
    */
   public static void addSuppressedSafely(Throwable target, Throwable suppressed) throws IllegalAccessException,
         InvocationTargetException {
      if (target != suppressed) {
         Integer runtimeVersion = y3.a_2.a;
         if (runtimeVersion != null && runtimeVersion.intValue() < 19) {
            Method addSuppressedMethod = x3.a_2.a;
            if (addSuppressedMethod != null) {
               addSuppressedMethod.invoke(target, suppressed);
               return;
            }
         } else {
            target.addSuppressed(suppressed);
         }
      }
   }

   /**
    * Bounds outside 0..size throw IndexOutOfBoundsException, while an inverted pair inside them
    * throws IllegalArgumentException, so callers can tell the two cases apart.
    */
   public static void checkFromToIndex(int fromIndex, int toIndex, int size) {
      if (fromIndex < 0 || toIndex > size) {
         throw new IndexOutOfBoundsException("fromIndex: " + fromIndex + ", toIndex: " + toIndex + ", size: " + size);
      } else if (fromIndex > toIndex) {
         throw new IllegalArgumentException(androidx.activity.f_2.j("fromIndex: ", fromIndex, " > toIndex: ", toIndex));
      }
   }

   /**
    * Closes closeable while keeping cause as the primary failure. With no cause, a failing close
    * propagates its own exception. With a cause, the close failure is added to it as suppressed
    * and swallowed, so the caller can rethrow cause unchanged. A null closeable does nothing.
    */
   public static final void closeWithSuppressed(Closeable closeable, Throwable cause) throws IOException,
         IllegalAccessException, InvocationTargetException {
      if (closeable != null) {
         if (cause == null) {
            closeable.close();
            return;
         }

         try {
            closeable.close();
         } catch (Throwable closeFailure) {
            addSuppressedSafely(cause, closeFailure);
         }
      }
   }

   /**
    * Clamps value into minimum..maximum: 15 in 0..10 gives 10, and -3 gives 0. An empty range,
    * where minimum exceeds maximum, throws instead of picking a bound.
    */
   public static int coerceInIntRange(int value, int minimum, int maximum) {
      if (minimum > maximum) {
         StringBuilder builder = new StringBuilder("Cannot coerce value to an empty range: maximum ");
         builder.append(maximum);
         builder.append(" is less than minimum ");
         builder.append(minimum);
         builder.append('.');
         throw new IllegalArgumentException(builder.toString());
      } else if (value < minimum) {
         return minimum;
      } else {
         return value > maximum ? maximum : value;
      }
   }

   /**
    * Long counterpart of coerceInIntRange, with the same empty-range check and clamping.
    */
   public static long coerceInLongRange(long value, long minimum, long maximum) {
      if (minimum > maximum) {
         StringBuilder builder = new StringBuilder("Cannot coerce value to an empty range: maximum ");
         builder.append(maximum);
         builder.append(" is less than minimum ");
         builder.append(minimum);
         builder.append('.');
         throw new IllegalArgumentException(builder.toString());
      } else if (value < minimum) {
         return minimum;
      } else {
         return value > maximum ? maximum : value;
      }
   }

   /**
    * A declared size of 0 means absent and returns null. After readBundle, the position is set to
    * start plus size, so the next field starts at the declared end however far the reader moved.
    */
   public static Bundle readBundleField(Parcel parcel, int header) {
      int size = readFieldSize(parcel, header);
      int start = parcel.dataPosition();
      if (size == 0) {
         return null;
      } else {
         Bundle bundle = parcel.readBundle();
         parcel.setDataPosition(start + size);
         return bundle;
      }
   }

   /**
    * Same null-on-zero pattern for a byte array; the declared size, not createByteArray, decides
    * where the next field begins.
    */
   public static byte[] readByteArrayField(Parcel parcel, int header) {
      int size = readFieldSize(parcel, header);
      int start = parcel.dataPosition();
      if (size == 0) {
         return null;
      } else {
         byte[] bytes = parcel.createByteArray();
         parcel.setDataPosition(start + size);
         return bytes;
      }
   }

   /**
    * Turns a credential bundle into a c0.g_2 chosen by type; the digital, restore, password and
    * public-key types each read their own keys. A g0.a_2 while decoding a known type, and every
    * unknown type, falls back to c0.n_2 wrapping the bundle and type. The IllegalArgumentException
    * for an empty or non-JSON restore response is not a g0.a_2, so it reaches the caller through
    * sneakyThrow.
    */
   public static c0.g_2 parseCredentialResponse(Bundle data, String type) {
      try {
         try {
            switch (type) {
               case "androidx.credentials.TYPE_DIGITAL_CREDENTIAL":
                  try {
                     Object requestJson = data.get("androidx.credentials.BUNDLE_KEY_REQUEST_JSON");
                     i_2.b(requestJson);
                     // The request JSON may arrive as bytes or as a String, and bytes are decoded
                     // with the h4.a_2.a charset; any exception here, for instance a
                     // ClassCastException for a value of another type, becomes g0.a_2.
                     if (requestJson instanceof byte[]) {
                        String json = new String((byte[]) requestJson, h4.a_2.a);
                        return new o_2(json, data, 0);
                     }

                     String json = (String) requestJson;
                     return new o_2(json, data, 0);
                  } catch (Exception failure) {
                     throw new g0.a_2();
                  }
               case "androidx.credentials.TYPE_RESTORE_CREDENTIAL":
                  String response = data.getString("androidx.credentials.BUNDLE_KEY_GET_RESTORE_CREDENTIAL_RESPONSE");
                  if (response == null) {
                     throw new d0.g_2("The device does not contain a restore credential.");
                  }

                  o_2 credential = new o_2(data, "androidx.credentials.TYPE_RESTORE_CREDENTIAL");
                  // The response must be non-empty text that JSONObject accepts; the parsed object
                  // only validates it, and the credential built beforehand is returned.
                  if (response.length() != 0) {
                     try {
                        new JSONObject(response);
                        return credential;
                     } catch (Exception failure) {
                     }
                  }

                  throw new IllegalArgumentException("authenticationResponseJson must not be empty, and must be a valid JSON");
               // Both id and password are read and passed to i_2.b, but only the password and the
               // bundle go into o_2; any exception on this path becomes g0.a_2 and so the generic
               // fallback.
               case "android.credentials.TYPE_PASSWORD_CREDENTIAL":
                  try {
                     String id = data.getString("androidx.credentials.BUNDLE_KEY_ID");
                     String password = data.getString("androidx.credentials.BUNDLE_KEY_PASSWORD");
                     i_2.b(id);
                     i_2.b(password);
                     return new o_2(password, data, 1);
                  } catch (Exception failure) {
                     throw new g0.a_2();
                  }
               case "androidx.credentials.TYPE_PUBLIC_KEY_CREDENTIAL":
                  try {
                     String responseJson = data.getString("androidx.credentials.BUNDLE_KEY_AUTHENTICATION_RESPONSE_JSON");
                     i_2.b(responseJson);
                     return new c0.t_2(data, responseJson);
                  } catch (Exception failure) {
                     throw new g0.a_2();
                  }
               default:
                  throw new g0.a_2();
            }
         } catch (g0.a_2 failure) {
            return new c0.n_2(data, type);
         }
      } catch (Throwable failure) {
         throw sneakyThrow(failure);
      }
   }

   /**
    * Parcelable version of the same pattern: null for size 0, otherwise creator reads the value
    * and the position is reset to start plus the declared size.
    */
   public static Parcelable readParcelableField(Parcel parcel, int header, Parcelable.Creator creator) {
      int size = readFieldSize(parcel, header);
      int start = parcel.dataPosition();
      if (size == 0) {
         return null;
      } else {
         Parcelable parcelable = (Parcelable) creator.createFromParcel(parcel);
         parcel.setDataPosition(start + size);
         return parcelable;
      }
   }

   /**
    * A string field with size 0 is absent and gives null, which the field layout keeps distinct
    * from an empty string.
    */
   public static String readStringField(Parcel parcel, int header) {
      int size = readFieldSize(parcel, header);
      int start = parcel.dataPosition();
      if (size == 0) {
         return null;
      } else {
         String value = parcel.readString();
         parcel.setDataPosition(start + size);
         return value;
      }
   }

   /**
    * Typed array version: null for size 0, and the declared size decides where reading resumes.
    */
   public static Object[] readTypedArrayField(Parcel parcel, int header, Parcelable.Creator creator) {
      int size = readFieldSize(parcel, header);
      int start = parcel.dataPosition();
      if (size == 0) {
         return null;
      } else {
         Object[] values = parcel.createTypedArray(creator);
         parcel.setDataPosition(start + size);
         return values;
      }
   }

   /**
    * Typed list version with the same null-on-zero rule and repositioning to start plus size.
    */
   public static ArrayList readTypedListField(Parcel parcel, int header, Parcelable.Creator creator) {
      int size = readFieldSize(parcel, header);
      int start = parcel.dataPosition();
      if (size == 0) {
         return null;
      } else {
         ArrayList values = parcel.createTypedArrayList(creator);
         parcel.setDataPosition(start + size);
         return values;
      }
   }

   /**
    * Flag 11 combines URL_SAFE, NO_WRAP and NO_PADDING from android.util.Base64, so input uses '-'
    * and '_' and needs no '=' padding. Null passes through as null, and malformed text makes
    * decode throw IllegalArgumentException.
    */
   public static byte[] decodeBase64Url(String value) {
      return value == null ? null : android.util.Base64.decode(value, 11);
   }

   /**
    * Emulates unhandled-key dispatch before API 28, and returns false on newer releases without
    * doing anything. A b0_2 manager in the view's tag keeps a weak reference to the last event
    * seen. It also keeps a SparseArray from key code to a weak reference of the view that captured
    * that key. The result is true when the event's key code has a captured entry.
    */
   public static boolean dispatchUnhandledKeyEvent(View view, KeyEvent event) {
      WeakHashMap viewCompatState = c0_2.a;
      if (Build.VERSION.SDK_INT < 28) {
         ArrayList managerState = b0_2.d;
         b0_2 manager = (b0_2) view.getTag(R.id.tag_unhandled_key_event_manager);
         Reference reference = null;
         // The manager is created on first use and stored in the view's tag, so later events on
         // the same view reuse its state.
         if (manager == null) {
            manager = new b0_2();
            manager.a = null;
            manager.b = null;
            manager.c = null;
            view.setTag(R.id.tag_unhandled_key_event_manager, manager);
         }

         Reference lastEvent = manager.c;
         // An event object already seen as the last event returns false without another lookup.
         // The weak reference lets the event be collected even though the manager remembers it.
         if (lastEvent == null || lastEvent.get() != event) {
            manager.c = new WeakReference<>(event);
            if (manager.b == null) {
               manager.b = new SparseArray<>();
            }

            SparseArray capturedKeys = manager.b;
            // On key up the captured entry is removed, so a key's capture ends with its release;
            // down and repeat events only look it up.
            if (event.getAction() == KeyEvent.ACTION_UP) {
               int keyIndex = capturedKeys.indexOfKey(event.getKeyCode());
               if (keyIndex >= 0) {
                  reference = (WeakReference) capturedKeys.valueAt(keyIndex);
                  capturedKeys.removeAt(keyIndex);
               }
            }

            if (reference == null) {
               reference = (WeakReference) capturedKeys.get(event.getKeyCode());
            }

            if (reference != null) {
               View target = (View) reference.get();
               if (target != null && target.isAttachedToWindow()) {
                  ArrayList listeners = (ArrayList) target.getTag(R.id.tag_unhandled_key_listeners);
                  if (listeners != null) {
                     int last = listeners.size() - 1;
                     if (last >= 0) {
                        listeners.get(last).getClass();
                        throw new ClassCastException();
                     }
                  }
               }

               // True is returned once a captured reference exists, even if its view has been
               // collected or is detached.
               return true;
            }
         }
      }

      return false;
   }

   /**
    * Routes a key event from a window callback. A null component returns false. On API 28 and
    * later the event goes to component.b. For an Activity or a Dialog the order is: menu key to
    * the action bar, or the dialog's key listener; then the window; then c0_2.b on the decor view;
    * finally KeyEvent.dispatch with the activity or dialog as receiver.
    */
   public static boolean dispatchKeyEventCompat(y.i_2 component, View view, Window.Callback callback, KeyEvent event) {
      boolean handled = false;
      if (component == null) {
         return false;
      } else if (Build.VERSION.SDK_INT >= 28) {
         return component.b(event);
      } else if (callback instanceof Activity) {
         Activity activity = (Activity) callback;
         // Runs before any handler, so every key event counts as user interaction even when
         // something later consumes it.
         activity.onUserInteraction();
         Window window = activity.getWindow();
         if (window.hasFeature(Window.FEATURE_ACTION_BAR)) {
            ActionBar actionBar = activity.getActionBar();
            if (event.getKeyCode() == KeyEvent.KEYCODE_MENU && actionBar != null) {
               // onMenuKeyEvent is looked up once on the action bar's runtime class. A missing
               // method leaves the cached Method null, and the menu key then goes straight to the
               // window.
               if (!menuKeyLookupDone) {
                  try {
                     onMenuKeyEventMethod = actionBar.getClass().getMethod("onMenuKeyEvent", KeyEvent.class);
                  } catch (NoSuchMethodException ignored) {
                  }

                  menuKeyLookupDone = true;
               }

               Method method = onMenuKeyEventMethod;
               if (method != null) {
                  try {
                     // A null or false result, or a reflection failure, leaves handled false so
                     // dispatch continues.
                     Object result = method.invoke(actionBar, event);
                     if (result != null) {
                        handled = (Boolean) result;
                     }
                  } catch (IllegalAccessException | InvocationTargetException ignored) {
                  }
               }

               if (handled) {
                  return true;
               }
            }
         }

         // The window sees the event before the decor view and before KeyEvent.dispatch, whose
         // fallback calls the activity's own onKeyDown or onKeyUp.
         if (window.superDispatchKeyEvent(event)) {
            return true;
         } else {
            View decorView = window.getDecorView();
            return c0_2.b(decorView, event)
               || event.dispatch(activity, decorView != null ? decorView.getKeyDispatcherState() : null, activity);
         }
      } else if (callback instanceof Dialog) {
         Dialog dialog = (Dialog) callback;
         // The listener sits in Dialog's private mOnKeyListener field, so it is reached by
         // reflection and the Field is cached; if the field is absent or unreadable, the listener
         // step is skipped.
         if (!dialogListenerLookupDone) {
            try {
               Field field = Dialog.class.getDeclaredField("mOnKeyListener");
               onKeyListenerField = field;
               field.setAccessible(true);
            } catch (NoSuchFieldException ignored) {
            }

            dialogListenerLookupDone = true;
         }

         Field field = onKeyListenerField;
         DialogInterface.OnKeyListener listener = null;
         if (field != null) {
            try {
               listener = (DialogInterface.OnKeyListener) field.get(dialog);
            } catch (IllegalAccessException ignored) {
               listener = null;
            }
         }

         // A listener that consumes the key stops dispatch before the window sees it.
         if (listener != null && listener.onKey(dialog, event.getKeyCode(), event)) {
            return true;
         } else {
            Window window = dialog.getWindow();
            if (window.superDispatchKeyEvent(event)) {
               return true;
            } else {
               View decorView = window.getDecorView();
               return c0_2.b(decorView, event)
                  || event.dispatch(
                     dialog,
                     decorView != null ? decorView.getKeyDispatcherState() : null,
                     dialog
                  );
            }
         }
      } else {
         // For any other callback, c0_2.b on a non-null view runs first, and component.b only when
         // that returns false.
         return view != null && c0_2.b(view, event) ? true : component.b(event);
      }
   }

   public static String encodeBase64Url(byte[] bytes) {
      return bytes == null ? null : android.util.Base64.encodeToString(bytes, 11);
   }

   /**
    * Opens the packet tunnel in steps. It gets a connected socket from the relay carrier or from
    * AppUtils.connectOuterSocket, then creates a native TLS session from a JSON config and a
    * native client from the registration's engine parameters. All three go into a PacketSession,
    * whose handshake runs last. A failure at any step closes what the earlier steps opened, and
    * every throwable is rethrown unchanged through sneakyThrow.
    */
   public static PacketSession openTlsTunnel(VpnService vpnService, HaloSdpnControlRegistration registration,
         RelayConnectTask carrier) throws IOException, JSONException {
      try {
         String serverHost = registration.serverHost;
         // The usesRelay flag must agree with whether a carrier was given, in both directions; a
         // mismatch throws before any connection is made.
         if (registration.usesRelay != (carrier != null)) {
            throw new IllegalArgumentException("sdpn_android_packet_carrier_binding_invalid");
         }

         SocketConnection connection;
         if (carrier != null) {
            connection = (SocketConnection) carrier.invoke();
         } else {
            // Without a relay, the socket is dialed to serverHost with port 443, 10000, and the
            // registration's dial addresses passed to connectOuterSocket.
            connection = AppUtils.connectOuterSocket(vpnService, serverHost, 443, 10000, registration.dialAddresses);
         }

         Socket socket = connection.socket;
         // From here every blocking read on the socket gives up after 5000 ms with
         // SocketTimeoutException.
         socket.setSoTimeout(5000);
         // The config holds the server host and both forms of the server certificate from the
         // registration, its SHA-256 and its base64 DER.
         JSONObject config = new JSONObject();
         config.put("server_host", serverHost);
         config.put("certificate_sha256", registration.certificateSha256);
         config.put("certificate_der_b64", registration.certificateDerBase64);
         String configText = config.toString();
         byte[] configBytes = configText.getBytes(h4.a_2.a);

         SdpnSession tlsSession;
         try {
            long tlsHandle;
            try {
               tlsHandle = HaloSdpnNative.INSTANCE.tlsCreate(configBytes);
            } finally {
               // The serialized configuration is wiped once the native side has it.
               Arrays.fill(configBytes, 0, configBytes.length, (byte) 0);
            }

            // Native creation signals failure with a handle of zero or less; only a positive
            // handle is stored in an SdpnSession.
            if (tlsHandle <= 0L) {
               throw new IllegalStateException("sdpn_android_tls_create_failed");
            }

            tlsSession = new SdpnSession(0);
            tlsSession.nativeHandle = tlsHandle;
         } catch (Exception failure) {
            // At this point only the socket is open, so it alone is closed before the failure is
            // rethrown.
            socket.close();
            throw failure;
         }

         SdpnSession clientSession;
         try {
            byte[] engineParameters = registration.engineParameters;
            long clientHandle;
            try {
               clientHandle = HaloSdpnNative.INSTANCE.clientCreate(engineParameters);
            } finally {
               // The zeroing is applied to the registration's own array, even on failure, so
               // afterwards that registration holds only zeros and cannot supply the parameters
               // again.
               Arrays.fill(engineParameters, 0, engineParameters.length, (byte) 0);
            }

            if (clientHandle <= 0L) {
               throw new IllegalStateException("sdpn_android_client_create_failed");
            }

            clientSession = new SdpnSession(1);
            clientSession.nativeHandle = clientHandle;
         } catch (Exception failure) {
            // Both the TLS session and the socket are open here, so both are closed, the TLS
            // session first.
            tlsSession.close();
            socket.close();
            throw failure;
         }

         PacketSession session = new PacketSession(socket, tlsSession, clientSession);

         // Once the PacketSession exists, a handshake failure is cleaned up through session.close
         // rather than by closing the parts one by one.
         try {
            PacketSession.handshake(session);
            return session;
         } catch (Exception failure) {
            session.close();
            throw failure;
         }
      } catch (Throwable failure) {
         throw sneakyThrow(failure);
      }
   }

   /**
    * Converts a non-negative coordinate to exactly 32 bytes, high byte first.
    * BigInteger.toByteArray gives a minimal two's-complement array, so a 32-byte value with its
    * top bit set comes back as 33 bytes with a leading zero, which is dropped. Shorter results are
    * joined by r3.d_2.c0 after a zero array of 32 minus their length, so a 31-byte value gains one
    * zero. Anything still over 32 bytes throws the invalid device key code.
    */
   public static final byte[] toFixedSize32Bytes(BigInteger value) {
      byte[] bytes = value.toByteArray();
      if (bytes.length == 33) {
         if (bytes.length == 0) {
            throw new NoSuchElementException("Array is empty.");
         }

         // Drop the sign byte that BigInteger adds to positive 32-byte values.
         if (bytes[0] == 0) {
            int length = bytes.length;
            HaloSupportUtils.checkToIndex(length, bytes.length);
            bytes = Arrays.copyOfRange(bytes, 1, length);
         }
      }

      if (bytes.length > 32) {
         throw new IllegalArgumentException("halo_device_public_key_invalid");
      } else {
         return r3.d_2.c0(new byte[32 - bytes.length], bytes);
      }
   }

   /**
    * Validates a receipt and returns a fresh copy. Each string field must pass
    * ReceiptChecks.checkField, and a fixed version string and the receipt's app version must both
    * pass checkVersion. issuedAt must be strictly before expiresAt, so equal times are rejected.
    * The copy is built with 0 as its last argument before the time check, and any failing check
    * throws before anything is returned.
    */
   public static ContinuityResult validateReceipt(ContinuityResult value) {
      String accountId = value.accountId;
      ReceiptChecks.checkField(accountId);
      String deviceId = value.deviceId;
      ReceiptChecks.checkField(deviceId);
      String subscriptionId = value.subscriptionId;
      ReceiptChecks.checkField(subscriptionId);
      String productId = value.productId;
      ReceiptChecks.checkField(productId);
      String platform = value.platform;
      ReceiptChecks.checkField(platform);
      String issuer = value.issuer;
      ReceiptChecks.checkField(issuer);
      String keyId = value.keyId;
      ReceiptChecks.checkField(keyId);
      String signature = value.signature;
      ReceiptChecks.checkField(signature);
      ReceiptChecks.checkVersion("9.0.63");
      String appVersion = value.appVersion;
      ReceiptChecks.checkVersion(appVersion);
      Instant issuedAt = value.issuedAt;
      Instant expiresAt = value.expiresAt;
      ContinuityResult result = new ContinuityResult(accountId, deviceId, subscriptionId, productId, platform, issuer,
         keyId, signature, appVersion, issuedAt, expiresAt, 0);
      if (issuedAt.compareTo(expiresAt) >= 0) {
         throw new IllegalArgumentException("halo_account_uat_receipt_time_invalid");
      } else {
         return result;
      }
   }

   /**
    * Accepts egress addresses only for the node the caller selected. selected_egress_node is
    * compared with selectedNode through i_2.a first, so a wrong node fails with the binding code
    * even when its addresses are valid. Both address strings pass through f_2.C0 and must form a
    * routable pair; org.json's getString throws JSONException if any of the three keys is missing.
    */
   public static PublicEgress parseEgressAddresses(JSONObject object, String selectedNode) throws JSONException {
      if (i_2.a(object.getString("selected_egress_node"), selectedNode)) {
         String rawIpv4 = object.getString("public_egress_ipv4");
         String ipv4 = f_2.C0(rawIpv4).toString();
         String rawIpv6 = object.getString("public_egress_ipv6");
         String ipv6 = f_2.C0(rawIpv6).toString();
         PublicEgress egress = new PublicEgress(ipv4, ipv6);
         if (isRoutableAddressPair(ipv4, ipv6)) {
            return egress;
         } else {
            throw new IllegalArgumentException("sdpn_android_public_egress_address_invalid");
         }
      } else {
         throw new IllegalArgumentException("sdpn_android_public_egress_node_binding_invalid");
      }
   }

   /**
    * Builds text layout parameters for the view. From API 28, b0.i_2.j supplies them. Earlier
    * releases assemble them from a copy of the paint, a text direction heuristic, the break
    * strategy and the hyphenation frequency. The paint is copied so later changes to the view's
    * paint leave the parameters unchanged.
    */
   public static w.a_2 createTextLayoutParams(c1_2 textView) {
      int sdkInt = Build.VERSION.SDK_INT;
      if (sdkInt >= 28) {
         return new w.a_2(b0.i_2.j(textView));
      } else {
         TextPaint paint = new TextPaint(textView.getPaint());
         TextDirectionHeuristic heuristic = TextDirectionHeuristics.FIRSTSTRONG_LTR;
         int breakStrategy = textView.getBreakStrategy();
         int hyphenationFrequency = textView.getHyphenationFrequency();
         // Password fields are always measured left to right, whatever the layout or text
         // direction.
         if (textView.getTransformationMethod() instanceof PasswordTransformationMethod) {
            heuristic = TextDirectionHeuristics.LTR;
         } else {
            int rtlLayout = 1;
            if (sdkInt >= 28 && (textView.getInputType() & 15) == 3) {
               byte directionality = Character.getDirectionality(b0.i_2.b(DecimalFormatSymbols.getInstance(textView.getTextLocale()))[0].codePointAt(0));
               if (directionality != 1) {
                  if (directionality == 2) {
                     heuristic = TextDirectionHeuristics.RTL;
                  } else {
                     heuristic = TextDirectionHeuristics.LTR;
                  }
               } else {
                  heuristic = TextDirectionHeuristics.RTL;
               }
            } else {
               // Layout direction 1 is View.LAYOUT_DIRECTION_RTL; it only affects the default
               // case, turning FIRSTSTRONG_LTR into FIRSTSTRONG_RTL.
               if (textView.getLayoutDirection() != 1) {
                  rtlLayout = 0;
               }

               // The values are View's TEXT_DIRECTION constants: 2 ANY_RTL, 3 LTR, 4 RTL, 5
               // LOCALE, 6 FIRST_STRONG_LTR and 7 FIRST_STRONG_RTL. Any other value, such as 0 for
               // INHERIT or 1 for FIRST_STRONG, falls to the layout-direction default.
               int textDirection = textView.getTextDirection();
               if (textDirection != 2) {
                  if (textDirection != 3) {
                     if (textDirection != 4) {
                        if (textDirection != 5) {
                           if (textDirection != 6) {
                              if (textDirection != 7) {
                                 if (rtlLayout != 0) {
                                    heuristic = TextDirectionHeuristics.FIRSTSTRONG_RTL;
                                 }
                              } else {
                                 heuristic = TextDirectionHeuristics.FIRSTSTRONG_RTL;
                              }
                           } else {
                              heuristic = TextDirectionHeuristics.FIRSTSTRONG_LTR;
                           }
                        } else {
                           heuristic = TextDirectionHeuristics.LOCALE;
                        }
                     } else {
                        heuristic = TextDirectionHeuristics.RTL;
                     }
                  } else {
                     heuristic = TextDirectionHeuristics.LTR;
                  }
               } else {
                  heuristic = TextDirectionHeuristics.ANYRTL_LTR;
               }
            }
         }

         return new w.a_2(paint, heuristic, breakStrategy, hyphenationFrequency);
      }
   }

   /**
    * Maps an error code to a user-facing message by switching on what f_2.A0 returns for errorCode
    * and ':'. Several codes share a message: the three inactive-account codes share one text, and
    * the removed-device, family-not-admitted and not-registered codes share another. A null result
    * means no message is mapped.
    */
   public static final String userMessageForErrorCode(String errorCode) {
      String code = f_2.A0(errorCode, ':');
      switch (code) {
         case "halo_account_revoked":
            return "This Halo account is no longer active. Contact Support if you think this is a mistake.";
         case "halo_consumer_device_revoked":
            return "This device was removed from your Halo account. Sign in again to add it back.";
         case "halo_entitlement_platform_unsupported":
            return "Your Halo SuperVPN subscription is managed by the store you bought it from (App Store or Microsoft Store). Manage it there; it can't be shown in this Android app.";
         case "halo_consumer_account_deleted":
            return "This Halo account is no longer active. Contact Support if you think this is a mistake.";
         case "halo_entitlement_device_limit_reached":
            return "This Halo account is already on its 3 devices. Remove a device at account-portal.example/account, then try again.";
         case "halo_device_family_not_admitted":
            return "This device was removed from your Halo account. Sign in again to add it back.";
         case "halo_device_timestamp_outside_window":
            return "Your device clock looks wrong. Set date and time to automatic, then try again.";
         case "halo_identity_revoked":
            return "This Halo account is no longer active. Contact Support if you think this is a mistake.";
         case "halo_purchase_needs_support":
            return "Halo SuperVPN needs to check this purchase. Contact Support and we'll sort it out.";
         case "halo_device_not_registered":
            return "This device was removed from your Halo account. Sign in again to add it back.";
         default:
            break;
      }

      String prefix = f_2.A0(errorCode, ':');
      String clockCode;
      if (!n_2.h0(prefix, "halo_") || !f_2.i0(prefix, "clock", false)) {
         clockCode = null;
      } else {
         clockCode = prefix;
      }

      // The timestamp-window code is matched explicitly above. This fallback gives the same clock
      // text to other codes that pass the n_2.h0 prefix test and the f_2.i0 "clock" test.
      return clockCode != null ? "Your device clock looks wrong. Set date and time to automatic, then try again." : null;
   }

   // Rethrows checked exceptions without declaring them.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      // Callers write "throw sneakyThrow(e)" so the statement ends control flow; T is inferred as
      // RuntimeException, the unchecked cast has no effect at run time, and the original throwable
      // propagates as is, checked or not.
      throw (T) thrown;
   }
}
