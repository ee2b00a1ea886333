package device;

/**
 * Status sink the keyboard driver is given by Computer.attachStreams. The driver shows its lock and
 * kana states through the return values of its toggles, so the sink needs no member.
 */
public interface StatusSink {
}
