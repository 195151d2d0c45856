// Stand-in: Play services' Api.Client (the client an Api's builder returns) under R8's name; used only as a type.
package a2;

public interface c_2 {
}
