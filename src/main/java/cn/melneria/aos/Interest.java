/*
 * Immutable pair of a position index and an interest id; the constructor sets both fields and the
 * getters only read them.
 */
package cn.melneria.aos;

public class Interest {
    public Interest(int index,long interest) {
        this.index = index;
        this.interest = interest;
    }
    int index=-1;
    long interest=-1;

    public int getIndex() {
        return index;
    }

    public long getInterest() {
        return interest;
    }
}
