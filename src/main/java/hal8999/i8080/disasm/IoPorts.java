package hal8999.i8080.disasm;

/**
 * The I/O bus of a traced step: forwards IN and OUT, keeps the last port and byte, and ORs the
 * port's trap into commandBits. The names give each port's bits for the log.
 */
final class IoPorts extends IoBus {
    private final IoBus iobus;
    final String[][] inNames = new String[256][];
    final String[][] outNames = new String[256][];
    final int[] inTraps = new int[256];
    final int[] outTraps = new int[256];
    int commandBits;
    int port;
    int data;

    IoPorts(IoBus iobus) {
        this.iobus = iobus;
    }

    protected int read(int port) {
        this.port = port;
        commandBits |= inTraps[port];
        return data = iobus.read(port);
    }

    protected void write(int port, int value) {
        this.port = port;
        commandBits |= outTraps[port];
        iobus.write(port, data = value);
    }
}
