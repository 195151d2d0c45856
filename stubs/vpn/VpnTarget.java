// Stand-in: an unidentified library type (not VPN code) under an invented name; only named as a type.
package vpn;

public class VpnTarget {
}
