/*

	File 'Unknown', Line -1, Column -1: Assignment conversion not possible from type "java.lang.String" to type "int"

*/
package cgtest;

public class Bad3 extends java.lang.Object {

    public int f() {
        return "not an int";
    }
}
