package hal8999.u80.memory;

import device.PortState;
import device.RegisterBase;
import device.SerialChannel;
import hal8999.u80.Config;
import hal8999.u80.display.BasicStationDisplay;
import hal8999.util.Log;

/**
 * COMPO BS/80: the BS devices and VRAM of ExtendedMemory without the TK-80 board. R_B8 fills the
 * ROM 0x0000-0x7DEF, RAM is 0x8000-0xFFFF. interrupts stays null, so no hook here touches it.
 */
public final class ComboMemory extends ExtendedMemory {

	public ComboMemory(Config config, int waits, int[] ram, PortState ports, SerialChannel serial,
			BasicStationDisplay display, RegisterBase sysControl) {
		super(ram, ports, serial, display, sysControl,
				new int[][] { { 0, 65536, 1 }, { 2, 0x7DF0, 1 }, { 6, 512, 1 }, { 3, 32768, 1 } },
				new String[] { "COMPO : Current Map", "COMPO : ROM (0x0000-0x7DEF)", "COMPO : VRAM (0x7E00-0x7FFF)",
						"COMPO : RAM (0x8000-0xFFFF)" },
				new int[] { 0, 0, 0x7E00, 0x8000 });
		Log.info("Memory", "COMPO BS/80");
		loadRoms(config);
		loadFile("BIOS[R_B8]", memory, 0, 0x7DF0, config.romFiles[8], config.romOffsets[8]);
		saveInitialMemory();
		setWaitStates(waits);
		reset(true);
	}

	public final void accessRam() {
		waitCount += ramWait;
	}

	protected final int fetch(int address) {
		return readBus(address);
	}

	protected final int read(int address) {
		return readBus(address);
	}

	protected final void write(int address, int value) {
		writeBus(address, value);
	}

	protected final void idleCycle() {
		waitCount += ramWait;
	}

	protected final void haltCycle() {
	}
}
