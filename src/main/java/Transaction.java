import java.util.Vector;

/**
 * The stock of one building: rows of {item id, count, level}.
 */
class Transaction {
    Vector rows = new Vector();

    void add(int count, int itemId, int level) {
        this.rows.addElement(new short[]{(short) itemId, (short) count, (short) level});
    }
}
