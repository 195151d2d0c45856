// Stand-in: Play services' ClientSettings under R8's name; used only as a parameter type.
package c2;

public class c_2 {
}
