package hal8999.i8080.disasm;

/**
 * The memory of a traced step: forwards every cycle and records the address and value of each
 * data cycle in bus order, the opcode first, for the Disassembler. Reads and writes OR their traps
 * into commandBits; exec traps are checked by the Disassembler.
 */
final class InstructionReader extends Memory {
    private final Memory memory;
    final int[] readTraps = new int[65536];
    final int[] writeTraps = new int[65536];
    final int[] accessTraps = new int[65536];
    final int[] execTraps = new int[65536];
    int commandBits;
    int pos;
    final int[] values = new int[8];
    final int[] addresses = new int[8];

    InstructionReader(Memory memory) {
        this.memory = memory;
    }

    private int record(int address, int value) {
        addresses[pos] = address;
        values[pos++] = value;
        return value;
    }

    int nextByte() {
        return values[pos++];
    }

    protected int fetch(int address) {
        return record(address, memory.fetch(address));
    }

    protected int read(int address) {
        commandBits |= readTraps[address] | accessTraps[address];
        return record(address, memory.read(address));
    }

    protected void write(int address, int data) {
        commandBits |= writeTraps[address] | accessTraps[address];
        memory.write(address, record(address, data));
    }

    protected int peek(int address) {
        return memory.peek(address);
    }

    protected void idleCycle() {
        memory.idleCycle();
    }

    protected void haltCycle() {
        memory.haltCycle();
    }
}
