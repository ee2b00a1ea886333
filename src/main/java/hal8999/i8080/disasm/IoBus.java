package hal8999.i8080.disasm;

/**
 * The I/O port decoder a Cpu drives for IN and OUT. The port classes charge their own wait.
 */
public abstract class IoBus {
    protected abstract int read(int port);

    protected abstract void write(int port, int value);
}
