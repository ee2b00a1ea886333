package hal8999.u80.memory;

import device.InterruptBase;
import device.PortState;
import device.RegisterBase;
import device.SerialChannel;
import hal8999.isa.i8080.disasm.DumpUtil;
import hal8999.u80.Config;
import hal8999.u80.display.BasicStationDisplay;
import hal8999.util.Log;

import java.util.Arrays;

/**
 * TK-80BS: TK-80 ROM 0x0000-0x03FF, BASIC 0x0400-0x5FFF (BAS1 Level-1 or BAS2
 * Level-2), BS monitor R_BS 0x6000-0x7DEF, devices 0x7DF0-0x7DFF, text VRAM 0x7E00-0x7FFF, RAM
 * 0x8000-0xFFFF (TK-80 RAM first). Everything below 0x7DF0 is ROM.
 */
public class ExtendedMemory extends BaseMemory {
	private PortState ports;
	private SerialChannel serial;
	private BasicStationDisplay display;
	private RegisterBase sysControl;
	private int[] basic1;
	private int[] basic2;
	private boolean level2;
	/**
	 * The debugger areas: rows {id, size, 1} with their names and base addresses by position.
	 */
	private int[][] areas;
	private String[] areaNames;
	private int[] areaBases;

	public ExtendedMemory(Config config, int waits, int[] ram, PortState ports, SerialChannel serial,
			BasicStationDisplay display, RegisterBase sysControl, InterruptBase interrupts) {
		this(ram, ports, serial, display, sysControl,
				new int[][] { { 0, 65536, 1 }, { 2, 1024, 1 }, { 4, 0x5C00, 1 }, { 7, 0x1DF0, 1 }, { 6, 512, 1 },
						{ 3, 1024, 1 }, { 5, 0x7C00, 1 } },
				new String[] { "TK-80BS : Current Map", "TK-80   : ROM (0x0000-0x03FF)", "BASIC   : ROM (0x0400-0x5FFF)",
						"BS      : ROM (0x6000-0x7DEF)", "BS      : VRAM (0x7E00-0x7FFF)",
						"TK-80   : RAM (0x8000-0x83FF)", "BS      : RAM (0x8400-0xFFFF)" },
				new int[] { 0, 0, 0x0400, 0x6000, 0x7E00, 0x8000, 0x8400 });
		Log.info("Memory", "TK-80BS");
		loadRoms(config);
		loadBios(config, interrupts);
		loadFile("BS[R_BS]", memory, 0x6000, 0x1DF0, config.romFiles[7], config.romOffsets[7]);
		// Both BASIC images are kept; a missing one leaves the power-on contents of the window.
		basic1 = Arrays.copyOfRange(memory, 0x0400, 0x6000);
		basic2 = basic1.clone();
		loadFile("BASIC[BAS1]", basic1, 0, 0x5C00, config.romFiles[5], config.romOffsets[5]);
		loadFile("BASIC[BAS2]", basic2, 0, 0x5C00, config.romFiles[6], config.romOffsets[6]);
		// Bit 3 clear means Level-2, like the active-low bits 0 to 2.
		level2 = (waits & 8) == 0;
		System.arraycopy(level2 ? basic2 : basic1, 0, memory, 0x0400, 0x5C00);
		saveInitialMemory();
		setWaitStates(waits);
		reset(true);
	}

	ExtendedMemory(int[] ram, PortState ports, SerialChannel serial, BasicStationDisplay display,
			RegisterBase sysControl, int[][] areas, String[] areaNames, int[] areaBases) {
		super(ram);
		this.ports = ports;
		this.serial = serial;
		this.display = display;
		this.sysControl = sysControl;
		this.areas = areas;
		this.areaNames = areaNames;
		this.areaBases = areaBases;
	}

	/**
	 * Switches between Level-1 and Level-2 BASIC and returns true when Level-2 is now on. The
	 * snapshot gets the image too, so a reset keeps the choice.
	 */
	public boolean toggleBasicLevel() {
		int[] image = (level2 = !level2) ? basic2 : basic1;
		System.arraycopy(image, 0, memory, 0x0400, 0x5C00);
		System.arraycopy(image, 0, initialMemory, 0x0400, 0x5C00);
		return level2;
	}

	/**
	 * A CPU read with its wait. Device registers: 0x7DF4-7 PPI-1, 0x7DF8 8251 data, 0x7DF9
	 * 8251 status/control, 0x7DFC-F keyboard 8255; other device addresses read 255.
	 */
	final int readBus(int address) {
		if (address >= 32768) {
			waitCount += ramWait;
			return memory[address];
		}
		waitCount += romWait;
		if (address >= 0x7E00) {
			return display.read(address);
		}
		if (address < 0x7DF0) {
			return memory[address];
		}
		switch (address & 15) {
		case 4:
			return sysControl.getLevel();
		case 5:
			return sysControl.getValue();
		case 6:
			return sysControl.getControl();
		case 8:
			return serial.receiveByte();
		case 9:
			return serial.getStatus();
		case 12:
			return ports.getLevel();
		case 13:
			return ports.getValue();
		case 14:
			return ports.getControl();
		}
		return 255;
	}

	/**
	 * A CPU write with its wait; writes to ROM and to the keyboard code register are dropped.
	 */
	final void writeBus(int address, int value) {
		waitCount += ramWait;
		if (address >= 32768) {
			memory[address] = value;
			return;
		}
		if (address >= 0x7E00) {
			display.write(address, value);
			return;
		}
		if (address < 0x7DF0) {
			return;
		}
		switch (address & 15) {
		case 4:
			sysControl.setLevel(value);
			break;
		case 5:
			sysControl.setValue(value);
			break;
		case 6:
			sysControl.writeControl(value);
			break;
		case 7:
			sysControl.applyBitOp(value);
			break;
		case 8:
			serial.sendByte(value);
			break;
		case 9:
			serial.setControl(value);
			break;
		case 13:
			ports.setValue(value);
			break;
		case 14:
			ports.writeControl(value);
			break;
		case 15:
			ports.applyBitOp(value);
			break;
		}
	}

	protected int fetch(int address) {
		interrupts.interruptReady = false;
		return readBus(address);
	}

	protected int read(int address) {
		interrupts.interruptReady = true;
		return readBus(address);
	}

	protected void write(int address, int value) {
		interrupts.interruptReady = true;
		writeBus(address, value);
	}

	/**
	 * Taken from the array, so the device registers are not touched.
	 */
	public final int[] readBlock(int address, int length) {
		int[] block = DumpUtil.allocBlock(address, length);
		System.arraycopy(memory, address, block, 0, length);
		return block;
	}

	public final int[][] getAreas() {
		return areas;
	}

	public final String[] getAreaNames() {
		return areaNames;
	}

	/**
	 * Nothing is mirrored, so every area, the current map (area 0 at base 0) too, is a plain copy
	 * from its base address. An unknown area fills dest with 165 and returns 0.
	 */
	public final int copyMemory(int[] dest, int area) {
		for (int i = 0; i < areas.length; i++) {
			if (areas[i][0] == area) {
				System.arraycopy(memory, areaBases[i], dest, 0, dest.length);
				return areaBases[i];
			}
		}
		Arrays.fill(dest, 165);
		return 0;
	}

	public final boolean restoreMemory(int area, int[] src, int start, int len) {
		for (int i = 0; i < areas.length; i++) {
			if (areas[i][0] == area) {
				System.arraycopy(src, start, memory, areaBases[i] + start, len);
			}
		}
		return false;
	}
}
