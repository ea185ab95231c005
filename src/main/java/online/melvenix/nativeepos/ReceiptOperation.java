/*
 * An immutable value for one decoded receipt step. It is built only through the four static
 * factories, because the constructor is private. Each factory fixes kind; ALIGNMENT, CUT and
 * DRAWER pass bold false and width and height 1, and CUT and DRAWER leave value null, so code that
 * reads a step must check kind before it relies on value.
 */
package online.melvenix.nativeepos;

/**
 * One step of a receipt decoded from WebPRNT XML. Only TEXT uses bold, width and height; TEXT and
 * ALIGNMENT carry their text or position in value.
 */
final class ReceiptOperation {
    enum Kind { TEXT, ALIGNMENT, CUT, DRAWER }

    final Kind kind;
    final String value;
    final boolean bold;
    final int width;
    final int height;

    private ReceiptOperation(Kind kind, String value, boolean bold, int width, int height) {
        this.kind = kind;
        this.value = value;
        this.bold = bold;
        this.width = width;
        this.height = height;
    }

    static ReceiptOperation text(String value, boolean bold, int width, int height) {
        return new ReceiptOperation(Kind.TEXT, value, bold, width, height);
    }

    static ReceiptOperation alignment(String position) {
        return new ReceiptOperation(Kind.ALIGNMENT, position, false, 1, 1);
    }

    static ReceiptOperation cut() {
        return new ReceiptOperation(Kind.CUT, null, false, 1, 1);
    }

    static ReceiptOperation drawer() {
        return new ReceiptOperation(Kind.DRAWER, null, false, 1, 1);
    }
}
