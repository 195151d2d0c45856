// Stand-in: an unidentified library value type (not VPN code) under an invented name; no member is used.
package vpn;

public class Option {
}
