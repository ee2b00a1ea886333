package hal8999.common.cpu.io;

/**
 * Interrupt logic as the cpu sees it. The hooks are protected; the public final methods at the end
 * are the path the cpu cores in other packages reach them by.
 */
public abstract class InterruptDevice {
    /** True when a request is taken at this instruction boundary. */
    protected abstract boolean takeInterruptPending();

    /**
     * Clears the request being served: a low byte is the instruction on the data bus (0xff is
     * RST 7), 0x100 to 0x400 are the vectored requests RST 7.5, 6.5, 5.5 and TRAP.
     */
    protected abstract int acknowledgeInterrupt();

    /** The code acknowledgeInterrupt would give, with no side effect. */
    protected abstract int peekInterruptVector();

    /** masked is set while the cpu accepts no maskable interrupt. */
    protected boolean pollInterrupt(boolean masked) {
        return !masked && takeInterruptPending();
    }

    protected void setMask(int mask) {
    }

    protected int getMask() {
        return 0;
    }

    /** No NMI line unless a subclass has one. */
    public void raiseNmi() {
    }

    public final boolean poll(boolean masked) {
        return pollInterrupt(masked);
    }

    public final int acknowledge() {
        return acknowledgeInterrupt();
    }

    public final int peekVector() {
        return peekInterruptVector();
    }

    public final void writeMask(int mask) {
        setMask(mask);
    }

    public final int readMask() {
        return getMask();
    }
}
