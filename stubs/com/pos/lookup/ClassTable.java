// Stand-in for the reader service's hidden class-name table (outside code, not served): the table is not in this tree.
package com.pos.lookup;

public final class ClassTable {
    private ClassTable() {
    }

    public static Object find(char key, int offset, int length) {
        throw new UnsupportedOperationException("class table not in this tree");
    }
}
