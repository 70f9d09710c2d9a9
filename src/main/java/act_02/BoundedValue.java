package act_02;

public final class BoundedValue {
    
    short value;
    
    short max;
    
    short id;

    public BoundedValue() {
    }

    /**
     * Clamps to 0..max, where a max of 0 means there is no upper limit; the short field can
     * overflow first.
     */
    final int addClamped(int val) {
        this.value += val;
        if (this.value <= 0) {
            this.value = 0;
        }
        if (this.max != 0 && this.value >= this.max) {
            this.value = this.max;
        }
        return this.value;
    }

    final int addIfNonNegative(int val) {
        // A negative change is applied only when the value covers it, so the value never drops
        // below zero.
        if (val >= 0 || this.value + val >= 0) {
            this.value += val;
        }
        if (this.max != 0 && this.value >= this.max) {
            this.value = this.max;
        }
        return this.value;
    }
}
