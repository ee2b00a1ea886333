/*
 * Builds and runs one emulated board computer from a CPU, memory, I/O ports, interrupt logic, an
 * LED scanner, an optional video display, keyboard, joystick, tape and a sound channel. The
 * constructor picks one of eight models (modelId 0 to 7) from which ROM slots of the Config are
 * filled and from variantFlags, then wires the matching parts around one shared 64K array.
 * execute, the worker loop, steps the CPU either one traced instruction at a time or free-running.
 * It passes each step's cycle count along a chain of devices and keeps time in slices of
 * cyclesPerSlice, carrying the remainder between passes in cycleDebt. The public methods below it
 * take user actions such as reset keys, option toggles, palettes and file loads, and many of them
 * call waitIdle before they touch memory or the display.
 */
package device;

import hal8999.emu.i8080.disasm.BasicCpu;
import hal8999.i8080.disasm.Cpu;
import hal8999.emu.i8080.disasm.Cpu8085;
import hal8999.emu.i8080.disasm.CpuCore;
import hal8999.common.cpu.io.AnalogInput;
import hal8999.i8080.disasm.FrameSink;
import hal8999.i8080.disasm.IoBus;
import hal8999.emu.i8080.disasm.WaitStateCpu;
import hal8999.sound.Channel;
import hal8999.sound.SoundEngine;
import hal8999.common.sound.TapeDeck;
import hal8999.sound.SoundWorker;
import hal8999.u80.Config;
import hal8999.u80.display.BasicStationDisplay;
import hal8999.u80.display.ExtendedDisplay;
import hal8999.u80.display.MediaCodec;
import hal8999.u80.display.PulseGenerator;
import hal8999.u80.display.SlotStorage;
import hal8999.u80.display.TvdKbDisplay;
import hal8999.u80.display.VideoDisplay;
import hal8999.u80.display.VideoSink;
import hal8999.u80.memory.BaseMemory;
import hal8999.u80.memory.ComboMemory;
import hal8999.u80.memory.ExtendedMemory;
import hal8999.u80.memory.FullDecodeMemory;
import hal8999.u80.memory.Tk80Memory;
import hal8999.u80.memory.Tk80aMemory;
import hal8999.u80.memory.Tk85Memory;
import hal8999.u80.memory.Tvd01Memory;
import hal8999.u80.memory.Tvd02Memory;
import hal8999.u80.device.ports.CompoPorts;
import hal8999.u80.ports.Tk80Ports;
import hal8999.u80.device.ports.Tk80aPorts;
import hal8999.u80.device.ports.Tk85Ports;
import hal8999.u80.sound.CmtMonitorSound;
import hal8999.u80.sound.FirmwareLoader;
import hal8999.util.Log;
import hal8999.util.OptionList;

import java.io.File;

/**
 * Extends SoundWorker, which supplies engine, core, running, runRequested, muted, speedShift,
 * keyboardController, tapeDeck, waitIdle, pauseWork, resume and resetWith as used below; the
 * constructor sets core, keyboardController and tapeDeck for it.
 */
public final class Computer extends SoundWorker
{
	/**
	 * Set by attachStreams and cleared by onExit; execute reads it at the start of each pass to
	 * choose where LED frames go.
	 */
	private FrameSink ledPanel;
	/**
	 * screen and statusSink are only stored when video exists; execute hands screen to
	 * video.attach and statusSink to the keyboard.
	 */
	private VideoSink screen;
	private StatusSink statusSink;
	private BaseMemory memory;
	/**
	 * Null for models 0, 6 and 7; execute chooses its inner loop by testing this field and
	 * ledScanner.
	 */
	private VideoDisplay video;
	/**
	 * Built for every model except 5; its tick sits in the cycle chain between video and sound.
	 */
	private PulseGenerator ledScanner;
	private SerialChannel serial;
	private TapeDeck tape;
	/**
	 * Built for models 1 to 5 only. The loops that call tickJoystick are the ones guarded by video
	 * being non-null, which holds for exactly those models.
	 */
	private Joystick joystick;
	private PortState ports;
	private RegisterBase sysControl;
	private ControlPort inputBus;
	private KeyboardController keyboard;
	private InterruptBase interrupts;
	private Cpu cpu;
	private IoBus ioPorts;
	/**
	 * 0 to 7, as returned by configureModel; toggleConfigBit tests it to leave step mode alone on
	 * model 5.
	 */
	private int modelId;
	/**
	 * Copy of configuration.optionBits that toggleConfigBit keeps up to date; bit i matches entry
	 * i of the model's option list, as the case labels in toggleConfigBit show.
	 */
	private int configBits;
	/**
	 * Set from engine.isEnabled at build time and from engine.isReady at every pass of execute;
	 * isAudioPaced returns it.
	 */
	private boolean audioPaced;
	/**
	 * Cycle units left over when a pass ends, stored so the next pass continues the same slice
	 * instead of starting a fresh one.
	 */
	private int cycleDebt;
	private int cyclesPerSlice;

	/**
	 * Returns the option list for model ids 0 to 7, or for the extra ids 8 (speed choices), 9
	 * (debug and trace switches) and 10 (an empty list); any other id returns null. Entry i of a
	 * model list names bit i of optionBits, which is why model 4 adds Level-2 BASIC as bit 3, the
	 * bit toggleConfigBit handles through memory.toggleBasicLevel.
	 */
	public static final OptionList buildOptions(int model)
	{
		OptionList v = null;
		switch(model)
		{
			case 0:  //(TK-80)
			case 1:  //(TK-80)
			case 2:  //(TK-80)
			case 3:  //(TK-80)
				v = new OptionList(new String[]{
							"STEP Mode",
							"WAIT@AllMc",
							"WAIT@RdROM",
					}, null, 0x0f_ffff);
				break;
			case 4:  //(TK-80BS)
				v = new OptionList(new String[]{
							"STEP Mode",
							"WAIT@AllMc",
							"WAIT@RdROM",
							"Level-2 BASIC",
					}, null, 0x0f_ffff);
				break;
			// The null first entry means no STEP Mode choice for this model, matching
			// toggleConfigBit, which skips setStepMode when modelId is 5.
			case 5:  //(COMPO BS/80)
				v = new OptionList(new String[]{
						null,
						"WAIT@AllMc",
						"WAIT@RdROM",
				}, null, 0x0f_ffff);
				break;
			case 6:  //(TK-80A)
			case 7:  //(TK-85)
				v = new OptionList(new String[]{
							"STEP Mode",
							"WAIT@AllMc",
							"WAIT@RdROM",
					}, null, 0x0f_ffff);
				break;
			// Nine speed names from x1/4 to x64, each twice the one before.
			case 8:
				v = new OptionList(new String[]{
						"x1/4",
						"x1/2",
						"x1",
						"x2",
						"x4",
						"x8",
						"x16",
						"x32",
						"x64",
				}, -2, 0x0000);
				break;
			case 9:
				v = new OptionList(new String[]{
						"Debug : Main CPU [#1]",
						null,
						"Trace : DEBUGGER - Register",
						"Trace : GUI Thread - Keycode",
						"Trace : (MEMORY)",
						"Trace : (VIDEO)",
						"Trace : (SOUND)",
						null,
				}, null, 0x0000_00ff);
				break;
			case 10:
				v = new OptionList();
				break;
		}
		return v;
	}

	/**
	 * Tests the same ROM slots as the constructor and in the same order: slot 10 filled gives
	 * 2457600 Hz, otherwise slot 9 gives 2000000 Hz, otherwise 2048000 Hz. A Config with slots 9
	 * and 10 both filled gets 2457600, matching the model-7 branch the constructor then takes.
	 */
	public static final int detectClock(Config configuration)
	{
		return	(configuration.romFiles[10] != null)	?2457600
		:		(configuration.romFiles[9] != null)	?2000000
		:		2048000;
	}

	/**
	 * This must run before the branches below read isTk80Family, useWaitStateCpu, isTk80a and
	 * isTk85. Every flag is derived from modelId alone, except useWaitStateCpu, which also reads
	 * bit 0 of variantFlags.
	 */
	private static int configureModel(Config configuration, int modelId)
	{
		configuration.modelId = modelId;
		configuration.isTk80Family = ((modelId != 6)
				&&(modelId != 7));
		configuration.isTvInterface = (modelId == 1);
		configuration.isTvd01 = (modelId == 2);
		configuration.isTvd02 = (modelId == 3);
		configuration.isTk80bs = (modelId == 4);
		configuration.isCompoBs80 = (modelId == 5);
		// Model 5 always gets true here; models 0 to 4 follow bit 0 of variantFlags; models 6 and
		// 7 get false because isTk80Family is false for them.
		configuration.useWaitStateCpu = (configuration.isTk80Family
				&&(((configuration.variantFlags & 1) == 1)
				|| configuration.isCompoBs80));
		configuration.isTk80a = (modelId == 6);
		configuration.isTk85 = (modelId == 7);
		return modelId;
	}

	public Computer(Config configuration, SoundEngine soundEngine)
	{
		super(configuration, soundEngine);
		// Computed before any branch because both the PulseGenerator and cyclesPerSlice depend on
		// it.
		final int clockFrequency = detectClock(configuration);
		// One 64K array, indexed by 16-bit address, is handed to ledScanner, the video object and
		// memory alike, so they all share one address space.
		final int[] ram = new int[0x1_0000];
		Channel channel;

		// The ROM slots are tested from 10 down to 7, so the highest filled slot decides the
		// model: slot 10 gives model 7, slot 9 model 6, slot 8 model 5, slot 7 model 4, and none
		// of them one of models 0 to 3. With slots 7 and 9 both filled, model 6 is built.
		if(configuration.romFiles[10] == null)
		{
			if(configuration.romFiles[9] == null)
			{
				if(configuration.romFiles[8] == null)
				{
					if(configuration.romFiles[7] == null)
					{
						// Bit 0 of variantFlags is left for useWaitStateCpu. The upper bits choose the
						// TK-80 variant: 0 or 1 gives model 0 (1 adds full address decode), 2
						// gives model 1, 3 gives model 2, and anything higher gives model 3.
						final int variant = (configuration.variantFlags>>>1);
						if(variant <= 1)
						{
							modelId = configureModel(configuration, 0);
							if(configuration.modelName == null) configuration.modelName = "TK-80";
							configuration.options = Computer.buildOptions(modelId);
							// The OR sets bits 3 to 15 before apply, so only bits 0 to 2 come from
							// the stored value; stored optionBits 0x0005 reach apply as 0xfffd.
							// The result goes into both configuration.optionBits and configBits,
							// and the devices below are built with it.
							configBits = configuration.optionBits = configuration.options.apply((configuration.optionBits | 0x0000_fff8));
							configuration.primaryAuxOptions = null;
							configuration.secondaryAuxOptions = null;
							// Models 0 to 4 build the scanner with the two-argument form; models 6
							// and 7 use the four-argument form.
							ledScanner = new PulseGenerator(ram, clockFrequency);
							// The interrupt logic receives the same bits that toggleConfigBit
							// later passes to setStepMode.
							interrupts = new InterruptBase(configBits);
							inputBus = new ControlPort(ledScanner);
							keyboard = new KeyboardController(configuration, inputBus);
							// Variant 1 differs from variant 0 only in using FullDecodeMemory.
							if(variant == 1)
							{
								memory = new FullDecodeMemory(configuration, configBits, ram, interrupts);
							}
							else
							{
								memory = new BaseMemory(configuration, configBits, ram, interrupts);
							}
							ioPorts = new Tk80Ports(memory, inputBus);
							new Channel(configuration, inputBus, memory);
						}
						else if(variant == 2)
						{
							modelId = configureModel(configuration, 1);
							if(configuration.modelName == null) configuration.modelName = "TK-80";
							// Models 1 to 3 use a 256 by 192 screen; models 4 and 5 use 256 by
							// 128.
							configuration.screenWidth = 256;
							configuration.screenHeight = 192;
							configuration.options = Computer.buildOptions(modelId);
							configBits = configuration.optionBits = configuration.options.apply((configuration.optionBits | 0x0000_fff8));
							configuration.primaryAuxOptions = null;
							configuration.secondaryAuxOptions = null;
							// Both palette slots are filled from SlotStorage here, while model 2
							// fills only the primary one.
							configuration.primaryPalette = SlotStorage.createPalette(0, configuration.primaryColorSpec);
							configuration.secondaryPalette = SlotStorage.createPalette(1, configuration.secondaryColorSpec);
							ledScanner = new PulseGenerator(ram, clockFrequency);
							interrupts = new InterruptBase(configBits);
							video = new SlotStorage(configuration, ram);
							inputBus = new ControlPort(ledScanner);
							keyboard = new KeyboardController(configuration, inputBus);
							joystick = new Joystick(inputBus);
							memory = new Tk80Memory(configuration, configBits, ram, interrupts);
							ioPorts = new Tk80Ports(memory, inputBus);
							new Channel(configuration, inputBus, memory);
						}
						else if(variant == 3)
						{
							modelId = configureModel(configuration, 2);
							if(configuration.modelName == null) configuration.modelName = "TK-80";
							configuration.screenWidth = 256;
							configuration.screenHeight = 192;
							configuration.options = Computer.buildOptions(modelId);
							configBits = configuration.optionBits = configuration.options.apply((configuration.optionBits | 0x0000_fff8));
							configuration.primaryAuxOptions = null;
							configuration.secondaryAuxOptions = null;
							configuration.primaryPalette = MediaCodec.createPalette(configuration.primaryColorSpec);
							ledScanner = new PulseGenerator(ram, clockFrequency);
							interrupts = new InterruptBase(configBits);
							video = new MediaCodec(configuration, ram);
							// Model 2 is the only one among models 0 to 3 whose control port also
							// receives the video object.
							inputBus = new ControlPort(ledScanner, (MediaCodec)video);
							keyboard = new KeyboardController(configuration, inputBus);
							joystick = new Joystick(inputBus);
							memory = new Tvd01Memory(configuration, configBits, ram, interrupts);
							ioPorts = new Tk80Ports(memory, inputBus);
							new Channel(configuration, inputBus, memory);
						}
						else
						{
							modelId = configureModel(configuration, 3);
							if(configuration.modelName == null) configuration.modelName = "TK-80";
							configuration.screenWidth = 256;
							configuration.screenHeight = 192;
							configuration.options = Computer.buildOptions(modelId);
							configBits = configuration.optionBits = configuration.options.apply((configuration.optionBits | 0x0000_fff8));
							configuration.primaryAuxOptions = null;
							configuration.secondaryAuxOptions = null;
							// Among models 0 to 3 only model 3 sets lock and repeat options; it
							// passes 2 where models 4 and 5 pass 1.
							configuration.lockOptions = KeyboardController.createOptions(2);
							configuration.repeatOptions = KeyboardController.createOptions(0);
							ledScanner = new PulseGenerator(ram, clockFrequency);
							interrupts = new InterruptBase(configBits);
							video = new TvdKbDisplay(configuration, ram);
							inputBus = new ControlPort(ledScanner);
							keyboard = new KeyboardController(configuration, inputBus);
							joystick = new Joystick(inputBus);
							// Tvd02Memory takes the display object directly, besides the shared
							// ram.
							memory = new Tvd02Memory(configuration, configBits, ram, (TvdKbDisplay)video, interrupts);
							ioPorts = new Tk80Ports(memory, inputBus);
						}
						// Tail shared by models 0 to 3: the sound trace is applied from
						// debugOptions, then the Channel kept in channel is built from inputBus
						// and memory, so both must already exist.
						FirmwareLoader.applySoundTrace(configuration.debugOptions);
						channel = new Channel(configuration, inputBus, memory);
					}
					else
					{//(TK-80BS)
						modelId = configureModel(configuration, 4);
						if(configuration.modelName == null) configuration.modelName = "TK-80BS";
						configuration.screenWidth = 256;
						configuration.screenHeight = 128;
						configuration.options = Computer.buildOptions(modelId);
						// Mask 0xfff0 leaves bits 0 to 3 from the stored value, so the Level-2
						// BASIC choice in bit 3 survives along with the three lower options.
						configBits = configuration.optionBits = configuration.options.apply((configuration.optionBits | 0x0000_fff0));
						configuration.secondaryAuxOptions = null;
						configuration.lockOptions = KeyboardController.createOptions(1);
						configuration.repeatOptions = KeyboardController.createOptions(0);
						ledScanner = new PulseGenerator(ram, clockFrequency);
						interrupts = new InterruptBase(configBits);
						//画面メモリ
						BasicStationDisplay basicDisplay;
						// For models 4 and 5, bit 1 of variantFlags selects the extended display;
						// for models 0 to 3 the same bit is part of the variant number.
						if((configuration.variantFlags & 2) == 2)
						{//拡張ディスプレイ
							configuration.secondaryPalette = ExtendedDisplay.createPalette(configuration.secondaryColorSpec);
							ExtendedDisplay extendedDisplay = new ExtendedDisplay(configuration, ram);
							// With the extended display, the control port, the port state and the
							// register port are all built around that one display object.
							inputBus = new ModeControlPort(ledScanner, extendedDisplay);
							ports = new LatchPortState(extendedDisplay);
							sysControl = new RegisterPort(extendedDisplay);
							basicDisplay = extendedDisplay;
						}
						else
						{//BasicStationDisplay
							basicDisplay = new BasicStationDisplay(configuration, ram);
							inputBus = new ControlPort(ledScanner);
							ports = new PortState(basicDisplay);
							sysControl = new RegisterBase();
						}
						// video always holds the display through its BasicStationDisplay type,
						// so the extended display is driven through that same field.
						video = basicDisplay;
						// tape and the serial channel share one CassetteStream.
						CassetteStream cassette = new CassetteStream(configuration);
						serial = new SerialChannel(configuration, cassette);
						tape = cassette;
						keyboard = new KeyboardController(configuration, inputBus, ports);
						joystick = new Joystick(inputBus);
						// ExtendedMemory receives the port state, serial channel, display and
						// sysControl built above, so all of them must exist before this line.
						memory = new ExtendedMemory(configuration, configBits, ram, ports, serial, basicDisplay, sysControl, interrupts);
						ioPorts = new Tk80Ports(memory, inputBus);
						channel = new Channel(configuration, inputBus, memory);
						// configBits and optionBits are read back from options.value once all
						// devices are built.
						configBits = configuration.optionBits = configuration.options.value;
					}
				}
				else
				{//(COMPO BS/80)
					modelId = configureModel(configuration, 5);
					if(configuration.modelName == null) configuration.modelName = "COMPO BS/80";
					configuration.screenWidth = 256;
					configuration.screenHeight = 128;
					configuration.options = Computer.buildOptions(modelId);
					configBits = configuration.optionBits = configuration.options.apply((configuration.optionBits | 0x0000_fff8));
					configuration.secondaryAuxOptions = null;
					configuration.lockOptions = KeyboardController.createOptions(1);
					configuration.repeatOptions = KeyboardController.createOptions(0);
					// Model 5 builds no PulseGenerator, so ledScanner stays null and execute takes
					// its video-only loops for this model.
					interrupts = new InterruptBase(configBits);
					//画面メモリ
					BasicStationDisplay basicDisplay;
					if((configuration.variantFlags & 2) == 2)
					{//拡張ディスプレイ
						configuration.secondaryPalette = ExtendedDisplay.createPalette(configuration.secondaryColorSpec);
						ExtendedDisplay extendedDisplay = new ExtendedDisplay(configuration, ram);
						inputBus = new LatchControlPort(extendedDisplay);
						ports = new LatchPortState(extendedDisplay);
						sysControl = new RegisterPort(extendedDisplay);
						basicDisplay = extendedDisplay;
					}
					else
					{//BasicStationDisplay
						basicDisplay = new BasicStationDisplay(configuration, ram);
						// Without the extended display, model 5's control port is a
						// PlainControlPort built with no arguments.
						inputBus = new PlainControlPort();
						ports = new PortState(basicDisplay);
						sysControl = new RegisterBase();
					}
					video = basicDisplay;
					CassetteStream cassette = new CassetteStream(configuration);
					serial = new SerialChannel(configuration, cassette);
					tape = cassette;
					keyboard = new KeyboardController(configuration, inputBus, ports);
					joystick = new Joystick(inputBus);
					// Unlike ExtendedMemory, ComboMemory is not given the interrupt object.
					memory = new ComboMemory(configuration, configBits, ram, ports, serial, basicDisplay, sysControl);
					ioPorts = new CompoPorts(memory, inputBus);
					channel = new Channel(configuration, inputBus, memory);
				}
			}
			else
			{//(TK-80A)
				modelId = configureModel(configuration, 6);
				if(configuration.modelName == null) configuration.modelName = "TK-80A";
				configuration.options = Computer.buildOptions(modelId);
				configBits = configuration.optionBits = configuration.options.apply((configuration.optionBits | 0x0000_fff8));
				configuration.primaryAuxOptions = null;
				configuration.secondaryAuxOptions = null;
				ledScanner = new PulseGenerator(ram, 33_784, clockFrequency, 0);
				interrupts = new InterruptBase(configBits);
				inputBus = new ControlPort(ledScanner);
				keyboard = new KeyboardController(configuration, inputBus);
				memory = new Tk80aMemory(configuration, configBits, ram, interrupts);
				ioPorts = new Tk80aPorts(memory, inputBus);
				FirmwareLoader.applySoundTrace(configuration.debugOptions);
				channel = new Channel(configuration, inputBus, memory);
			}
		}
		else
		{//(TK-85)
			modelId = configureModel(configuration, 7);
			if(configuration.modelName == null) configuration.modelName = "TK-85";
			configuration.options = Computer.buildOptions(modelId);
			configBits = configuration.optionBits = configuration.options.apply((configuration.optionBits | 0x0000_fff8));
			configuration.secondaryAuxOptions = null;
			ledScanner = new PulseGenerator(ram, 33_784, clockFrequency, 0);
			// Only the TK-85 uses MaskedInterrupt, and its control port is tied to the interrupt
			// logic instead of to ledScanner.
			interrupts = new MaskedInterrupt(configBits);
			inputBus = new TimerControlPort(interrupts);
			keyboard = new KeyboardController(configuration, inputBus);
			// Tk85Memory is built without the interrupt object; the interrupt side is reached
			// through inputBus instead.
			memory = new Tk85Memory(configuration, configBits, ram);
			ioPorts = new Tk85Ports(memory, inputBus);
			// Model 7 uses a CassetteDevice for tape and has no serial channel.
			CassetteDevice cassette = new CassetteDevice(configuration);
			tape = cassette;
			FirmwareLoader.applySoundTrace(configuration.debugOptions);
			// CmtMonitorSound is both the sound channel registered below and an argument to
			// Cpu8085, so this model's CPU is built here instead of in the shared choice below.
			CmtMonitorSound sound = new CmtMonitorSound(configuration, inputBus, memory, cassette);
			channel = sound;
			cpu = new Cpu8085(interrupts, memory, ioPorts, sound);
		}
		// Models 0 to 5 get WaitStateCpu when useWaitStateCpu is set (bit 0 of variantFlags, or model
		// 5) and BasicCpu otherwise. Model 6 always gets WaitStateCpu. Model 7 keeps the Cpu8085
		// set above.
		if(configuration.isTk80Family)
		{
			if(configuration.useWaitStateCpu)
			{
				cpu = new WaitStateCpu(interrupts, memory, ioPorts);
			}
			else
			{
				cpu = new BasicCpu(interrupts, memory, ioPorts);
			}
		}
		else
		{
			if(configuration.isTk80a)
			{
				cpu = new WaitStateCpu(interrupts, memory, ioPorts);
			}
		}
		// One slice is 1/600 s of emulated time in T-states x64. At 2048000 Hz that is 131072000
		// / 600 = 218453 units, and at 2457600 Hz it is exactly 262144. Shifting before the
		// divide keeps the fraction; the shift only overflows int above 33554432 Hz.
		cyclesPerSlice = (clockFrequency << 6) / 600;
		// At the 2000000 Hz clock the slice is 128000000 / 600 = 213333 units, dropping a
		// remainder of 200. audioPaced starts from engine.isEnabled and is replaced at every pass
		// of execute.
		audioPaced = engine.isEnabled();
		// The channel is registered once; for models 0 to 5 it is the Channel built at the end of
		// the model branch.
		engine.addChannel(channel);
		// Parameter 1 takes the speed choice and parameter 2 the debug choice, both applied once
		// at build time.
		selectParameter(1, configuration.speedOptions.value);
		selectParameter(2, configuration.debugOptions.value);
		// isTk85 is true only for model 7, so only the TK-85 is labelled uPD8085.
		core = new CpuCore(cpu, memory, "u80", configuration.isTk85?"uPD8085 ":"uPD8080 ");
		// keyboardController and tapeDeck pass these objects to the inherited side; tapeDeck stays
		// null for models 0 to 3 and 6.
		keyboardController = keyboard;
		tapeDeck = this.tape;
	}

	/**
	 * The border colour and the crt and status sinks are kept only when there is video. For
	 * models 0, 6 and 7, screen and statusSink stay null.
	 */
	public final void attachStreams(FrameSink leds, VideoSink crt, StatusSink status, boolean followBase)
	{
		// ledPanel is stored whatever the model, unlike the two video sinks below.
		ledPanel = leds;
		if(video != null)
		{
			// followBase picks between following the display's base colour and setting a fixed
			// border, and the same flag is passed to getBorderColor.
			if(followBase)
			{
				crt.followBaseColor(video.getBorderColor(followBase));
			}
			else
			{
				crt.setBorderColor(video.getBorderColor(followBase));
			}
			screen = crt;
			statusSink = status;
		}
	}

	/**
	 * sysControl, serial and ports exist only on models 4 and 5. tape exists on 4, 5 and
	 * 7, and video on 1 to 5. Zeroing both indices empties the serial buffer.
	 */
	protected final void onReset(boolean reset)
	{
		Log.println("RESET");
		// keyboard.reset always receives false; the reset flag reaches only video.refresh and
		// memory.reset.
		keyboard.reset(false);
		if(sysControl != null) sysControl.reset();
		if(tape != null) tape.reset();
		if(serial != null)
		{
			serial.readPending = 0;
			serial.phase = 0;
		}
		if(video != null) video.refresh(reset);
		cpu.reset();
		interrupts.reset();
		engine.resetAll();
		memory.reset(reset);
		inputBus.reset();
		if(ports != null) ports.reset();
	}

	protected final void onExit()
	{
		// After this the sinks are null, so attachStreams must run again before execute next reads
		// ledPanel for a model with a scanner.
		ledPanel = null;
		statusSink = null;
		screen = null;
	}

	protected final void execute()
	{
		// running is set before the loop; onSignal and interrupt ignore input while it is false.
		running = true;
		// statusSink is bound once per call, so a sink given later through attachStreams only
		// takes effect at the next call of execute.
		keyboard.setStatusSink(statusSink);
		try
		{
			while(running)
			{
				// muted and speedShift are read once per pass, so a change takes effect only from
				// the next pass.
				final boolean muted = this.muted;
				final int speedShift = this.speedShift;
				if(video != null)
				{
					// The display receives the current speedShift on every pass, so its scanning
					// follows a speed change from the next pass on.
					video.setScanStep(speedShift);
				}
				// Sampled once per pass: the traced branch steps with core.traceStep and checks
				// for breakpoints, the other branch uses cpu.run.
				final boolean traced = core.isTracing();
				if(ledScanner != null)
				{//表示先の切り替えと再描画
					// ledPanel is read once into sink; redraw is true on passes where no run is
					// pending, so the panel is repainted then.
					final FrameSink sink = ledPanel;
					final boolean redraw = !runRequested;
					// The first pass binds the frame without repainting. Later passes rebind and
					// repaint only when the sink changed. Otherwise they repaint only while
					// runRequested is false.
					if(!ledScanner.active)
					{
						sink.setDigits(ledScanner.segments);
						ledScanner.limit = 7;
						ledScanner.sink = sink;
						ledScanner.active = true;
					}
					else if(sink != ledScanner.sink)
					{
						sink.setDigits(ledScanner.segments);
						ledScanner.limit = 7;
						sink.repaintNow();
						ledScanner.sink = sink;
					}
					else if(redraw)
					{
						sink.repaintNow();
					}
				}
				if(video != null)
				{
					video.attach(screen);
				}
				// engine.isReady is re-read each pass. When it is false or output is muted, time
				// is kept through engine.start and engine.throttle; otherwise each step goes
				// through engine.mix and each slice ends with engine.execute.
				audioPaced = engine.isReady();
				if(traced)
				{
					if(!audioPaced || muted)
					{
						engine.start(muted);
						// When video is null (models 0, 6 and 7), ledScanner is always built, so
						// ledScanner.tick needs no null check. The ledScanner-null branch further down is
						// reached only by model 5.
						if(video == null)
						{
							// One full slice left in cycleDebt from the last pass is settled
							// first. With cyclesPerSlice 218453 and cycleDebt 218500, this leaves
							// 47 and throttles once.
							int cycles = cycleDebt;
							if(cycles >= cyclesPerSlice)
							{
								cycles -= cyclesPerSlice;
								engine.throttle(muted);
							}
							if(speedShift == 0)
							{
								for(;;)
								{
									// With no video the chain is step cycles, then
									// ledScanner.tick, then engine.advance, and only that last
									// result adds to the slice total.
									cycles += engine.advance(ledScanner.tick(core.traceStep() + memory.takeWaitCount()));
									// A traced run stops on a breakpoint hit or when runRequested
									// is cleared. This check comes before the slice test, so the
									// final partial slice stays in cycleDebt.
									if(core.isBreakHit() || !runRequested) break;
									if(cycles >= cyclesPerSlice)
									{
										cycles -= cyclesPerSlice;
										engine.throttle(muted);
									}
								}
							}
							else if(speedShift < 0)
							{
								// A negative speedShift scales each instruction's cycles up, so a
								// slice holds fewer instructions. With speedShift -2, a 10-cycle
								// step counts as 40. Wait cycles from takeWaitCount() are added
								// after the shift and are never scaled.
								final int shift = -speedShift;
								for(;;)
								{
									cycles += engine.advance(ledScanner.tick((core.traceStep() << shift) + memory.takeWaitCount()));
									if(core.isBreakHit() || !runRequested) break;
									if(cycles >= cyclesPerSlice)
									{
										cycles -= cyclesPerSlice;
										engine.throttle(muted);
									}
								}
							}
							else
							{
								for(;;)
								{
									// A positive speedShift scales cycles down. With speedShift 2,
									// a 10-cycle step counts as 2. The same scaled count reaches
									// video, the ledScanner tick, sound and the slice total.
									cycles += engine.advance(ledScanner.tick((core.traceStep() >>> speedShift) + memory.takeWaitCount()));
									if(core.isBreakHit() || !runRequested) break;
									if(cycles >= cyclesPerSlice)
									{
										cycles -= cyclesPerSlice;
										engine.throttle(muted);
									}
								}
							}
							// The count left when the loop broke, which can be a full slice or
							// more, is kept for the next pass.
							cycleDebt = cycles;
						}
						else if(ledScanner != null)
						{
							// Reached by models 1 to 4, which have both video and ledScanner.
							int cycles = cycleDebt;
							if(cycles >= cyclesPerSlice)
							{
								cycles -= cyclesPerSlice;
								engine.throttle(muted);
								// keyboard.tick runs once per completed slice, and only for models
								// that have video.
								keyboard.tick();
							}
							if(speedShift == 0)
							{
								for(;;)
								{
									// Each stage receives the count the inner stage returns: video
									// first, then ledScanner, then sound, then joystick. Only the
									// outermost result adds to the slice total, so changing the
									// nesting changes what each device sees.
									cycles += joystick.tickJoystick(engine.advance(ledScanner.tick(video.emulateCycles(core.traceStep() + memory.takeWaitCount()))));
									if(core.isBreakHit() || !runRequested) break;
									if(cycles >= cyclesPerSlice)
									{
										cycles -= cyclesPerSlice;
										engine.throttle(muted);
										keyboard.tick();
									}
								}
							}
							else if(speedShift < 0)
							{
								final int shift = -speedShift;
								for(;;)
								{
									cycles += joystick.tickJoystick(engine.advance(ledScanner.tick(video.emulateCycles((core.traceStep() << shift) + memory.takeWaitCount()))));
									if(core.isBreakHit() || !runRequested) break;
									if(cycles >= cyclesPerSlice)
									{
										cycles -= cyclesPerSlice;
										engine.throttle(muted);
										keyboard.tick();
									}
								}
							}
							else
							{
								for(;;)
								{
									cycles += joystick.tickJoystick(engine.advance(ledScanner.tick(video.emulateCycles((core.traceStep() >>> speedShift) + memory.takeWaitCount()))));
									if(core.isBreakHit() || !runRequested) break;
									if(cycles >= cyclesPerSlice)
									{
										cycles -= cyclesPerSlice;
										engine.throttle(muted);
										keyboard.tick();
									}
								}
							}
							cycleDebt = cycles;
						}
						else
						{
							// Model 5 only: the chain starts at video.emulateCycles and has no LED
							// scanner stage.
							int cycles = cycleDebt;
							if(cycles >= cyclesPerSlice)
							{
								cycles -= cyclesPerSlice;
								engine.throttle(muted);
								keyboard.tick();
							}
							if(speedShift == 0)
							{
								for(;;)
								{
									cycles += joystick.tickJoystick(engine.advance(video.emulateCycles(core.traceStep() + memory.takeWaitCount())));
									if(core.isBreakHit() || !runRequested) break;
									if(cycles >= cyclesPerSlice)
									{
										cycles -= cyclesPerSlice;
										engine.throttle(muted);
										keyboard.tick();
									}
								}
							}
							else if(speedShift < 0)
							{
								final int shift = -speedShift;
								for(;;)
								{
									cycles += joystick.tickJoystick(engine.advance(video.emulateCycles((core.traceStep() << shift) + memory.takeWaitCount())));
									if(core.isBreakHit() || !runRequested) break;
									if(cycles >= cyclesPerSlice)
									{
										cycles -= cyclesPerSlice;
										engine.throttle(muted);
										keyboard.tick();
									}
								}
							}
							else
							{
								for(;;)
								{
									cycles += joystick.tickJoystick(engine.advance(video.emulateCycles((core.traceStep() >>> speedShift) + memory.takeWaitCount())));
									if(core.isBreakHit() || !runRequested) break;
									if(cycles >= cyclesPerSlice)
									{
										cycles -= cyclesPerSlice;
										engine.throttle(muted);
										keyboard.tick();
									}
								}
							}
							cycleDebt = cycles;
						}
					}
					else
					{
						if(video == null)
						{
							// Audio-paced traced stepping for models 0, 6 and 7: engine.mix takes
							// each scanner result and engine.execute ends each slice in place of
							// engine.throttle.
							int cycles = cycleDebt;
							if(cycles >= cyclesPerSlice)
							{
								cycles -= cyclesPerSlice;
								engine.execute();
							}
							if(speedShift == 0)
							{
								for(;;)
								{
									cycles += engine.mix(ledScanner.tick(core.traceStep() + memory.takeWaitCount()));
									if(core.isBreakHit() || !runRequested) break;
									if(cycles >= cyclesPerSlice)
									{
										cycles -= cyclesPerSlice;
										engine.execute();
									}
								}
							}
							else if(speedShift < 0)
							{
								final int shift = -speedShift;
								for(;;)
								{
									cycles += engine.mix(ledScanner.tick((core.traceStep() << shift) + memory.takeWaitCount()));
									if(core.isBreakHit() || !runRequested) break;
									if(cycles >= cyclesPerSlice)
									{
										cycles -= cyclesPerSlice;
										engine.execute();
									}
								}
							}
							else
							{
								for(;;)
								{
									cycles += engine.mix(ledScanner.tick((core.traceStep() >>> speedShift) + memory.takeWaitCount()));
									if(core.isBreakHit() || !runRequested) break;
									if(cycles >= cyclesPerSlice)
									{
										cycles -= cyclesPerSlice;
										engine.execute();
									}
								}
							}
							cycleDebt = cycles;
						}
						else if(ledScanner != null)
						{
							// Same chain as the non-paced form for models 1 to 4, with engine.mix
							// in place of engine.advance and engine.execute at each slice.
							int cycles = cycleDebt;
							if(cycles >= cyclesPerSlice)
							{
								cycles -= cyclesPerSlice;
								engine.execute();
								keyboard.tick();
							}
							if(speedShift == 0)
							{
								for(;;)
								{
									cycles += joystick.tickJoystick(engine.mix(ledScanner.tick(video.emulateCycles(core.traceStep() + memory.takeWaitCount()))));
									if(core.isBreakHit() || !runRequested) break;
									if(cycles >= cyclesPerSlice)
									{
										cycles -= cyclesPerSlice;
										engine.execute();
										keyboard.tick();
									}
								}
							}
							else if(speedShift < 0)
							{
								final int shift = -speedShift;
								for(;;)
								{
									cycles += joystick.tickJoystick(engine.mix(ledScanner.tick(video.emulateCycles((core.traceStep() << shift) + memory.takeWaitCount()))));
									if(core.isBreakHit() || !runRequested) break;
									if(cycles >= cyclesPerSlice)
									{
										cycles -= cyclesPerSlice;
										engine.execute();
										keyboard.tick();
									}
								}
							}
							else
							{
								for(;;)
								{
									cycles += joystick.tickJoystick(engine.mix(ledScanner.tick(video.emulateCycles((core.traceStep() >>> speedShift) + memory.takeWaitCount()))));
									if(core.isBreakHit() || !runRequested) break;
									if(cycles >= cyclesPerSlice)
									{
										cycles -= cyclesPerSlice;
										engine.execute();
										keyboard.tick();
									}
								}
							}
							cycleDebt = cycles;
						}
						else
						{
							// Audio-paced traced stepping for model 5, again without the LED
							// scanner stage.
							int cycles = cycleDebt;
							if(cycles >= cyclesPerSlice)
							{
								cycles -= cyclesPerSlice;
								engine.execute();
								keyboard.tick();
							}
							if(speedShift == 0)
							{
								for(;;)
								{
									cycles += joystick.tickJoystick(engine.mix(video.emulateCycles(core.traceStep() + memory.takeWaitCount())));
									if(core.isBreakHit() || !runRequested) break;
									if(cycles >= cyclesPerSlice)
									{
										cycles -= cyclesPerSlice;
										engine.execute();
										keyboard.tick();
									}
								}
							}
							else if(speedShift < 0)
							{
								final int shift = -speedShift;
								for(;;)
								{
									cycles += joystick.tickJoystick(engine.mix(video.emulateCycles((core.traceStep() << shift) + memory.takeWaitCount())));
									if(core.isBreakHit() || !runRequested) break;
									if(cycles >= cyclesPerSlice)
									{
										cycles -= cyclesPerSlice;
										engine.execute();
										keyboard.tick();
									}
								}
							}
							else
							{
								for(;;)
								{
									cycles += joystick.tickJoystick(engine.mix(video.emulateCycles((core.traceStep() >>> speedShift) + memory.takeWaitCount())));
									if(core.isBreakHit() || !runRequested) break;
									if(cycles >= cyclesPerSlice)
									{
										cycles -= cyclesPerSlice;
										engine.execute();
										keyboard.tick();
									}
								}
							}
							cycleDebt = cycles;
						}
					}
					// Clearing the flag after a traced pass means the next pass only runs again
					// once runRequested is set anew.
					runRequested = false;
				}
				else
				{
					// Free-running: cpu.run replaces core.traceStep and there is no breakpoint
					// check, so these loops end only when runRequested turns false.
					if(!audioPaced || muted)
					{
						engine.start(muted);
						if(video == null)
						{
							int cycles = cycleDebt;
							if(cycles >= cyclesPerSlice)
							{
								cycles -= cyclesPerSlice;
								engine.throttle(muted);
							}
							if(speedShift == 0)
							{
								// Free-running passes continue while runRequested is true. Slices
								// are only checked after the inner loop fills one, so a clear is
								// noticed at a slice boundary.
								while(runRequested)
								{
									// The inner condition runs at least once, so every slice does
									// at least one cpu.run; it stops as soon as the sum reaches
									// cyclesPerSlice. At 218453 per slice, steps summing to 218460
									// leave 7 after the subtraction.
									while((cycles += engine.advance(ledScanner.tick(cpu.run() + memory.takeWaitCount()))) < cyclesPerSlice) {}
									cycles -= cyclesPerSlice;
									engine.throttle(muted);
								}
							}
							else if(speedShift < 0)
							{
								final int shift = -speedShift;
								while(runRequested)
								{
									while((cycles += engine.advance(ledScanner.tick((cpu.run() << shift) + memory.takeWaitCount()))) < cyclesPerSlice) {}
									cycles -= cyclesPerSlice;
									engine.throttle(muted);
								}
							}
							else
							{
								while(runRequested)
								{
									while((cycles += engine.advance(ledScanner.tick((cpu.run() >>> speedShift) + memory.takeWaitCount()))) < cyclesPerSlice) {}
									cycles -= cyclesPerSlice;
									engine.throttle(muted);
								}
							}
							// Since the sum was below one slice before its last step, the stored
							// leftover is always smaller than that last step's count.
							cycleDebt = cycles;
						}
						else if(ledScanner != null)
						{
							// Free-running, not audio-paced, for models 1 to 4: the keyboard ticks
							// once per slice.
							int cycles = cycleDebt;
							if(cycles >= cyclesPerSlice)
							{
								cycles -= cyclesPerSlice;
								engine.throttle(muted);
								keyboard.tick();
							}
							if(speedShift == 0)
							{
								while(runRequested)
								{
									while((cycles += joystick.tickJoystick(engine.advance(ledScanner.tick(video.emulateCycles(cpu.run() + memory.takeWaitCount()))))) < cyclesPerSlice) {}
									cycles -= cyclesPerSlice;
									engine.throttle(muted);
									keyboard.tick();
								}
							}
							else if(speedShift < 0)
							{
								final int shift = -speedShift;
								while(runRequested)
								{
									while((cycles += joystick.tickJoystick(engine.advance(ledScanner.tick(video.emulateCycles((cpu.run() << shift) + memory.takeWaitCount()))))) < cyclesPerSlice) {}
									cycles -= cyclesPerSlice;
									engine.throttle(muted);
									keyboard.tick();
								}
							}
							else
							{
								while(runRequested)
								{
									while((cycles += joystick.tickJoystick(engine.advance(ledScanner.tick(video.emulateCycles((cpu.run() >>> speedShift) + memory.takeWaitCount()))))) < cyclesPerSlice) {}
									cycles -= cyclesPerSlice;
									engine.throttle(muted);
									keyboard.tick();
								}
							}
							cycleDebt = cycles;
						}
						else
						{
							// Free-running, not audio-paced, for model 5.
							int cycles = cycleDebt;
							if(cycles >= cyclesPerSlice)
							{
								cycles -= cyclesPerSlice;
								engine.throttle(muted);
								keyboard.tick();
							}
							if(speedShift == 0)
							{
								while(runRequested)
								{
									while((cycles += joystick.tickJoystick(engine.advance(video.emulateCycles(cpu.run() + memory.takeWaitCount())))) < cyclesPerSlice) {}
									cycles -= cyclesPerSlice;
									engine.throttle(muted);
									keyboard.tick();
								}
							}
							else if(speedShift < 0)
							{
								final int shift = -speedShift;
								while(runRequested)
								{
									while((cycles += joystick.tickJoystick(engine.advance(video.emulateCycles((cpu.run() << shift) + memory.takeWaitCount())))) < cyclesPerSlice) {}
									cycles -= cyclesPerSlice;
									engine.throttle(muted);
									keyboard.tick();
								}
							}
							else
							{
								while(runRequested)
								{
									while((cycles += joystick.tickJoystick(engine.advance(video.emulateCycles((cpu.run() >>> speedShift) + memory.takeWaitCount())))) < cyclesPerSlice) {}
									cycles -= cyclesPerSlice;
									engine.throttle(muted);
									keyboard.tick();
								}
							}
							cycleDebt = cycles;
						}
					}
					else
					{
						if(video == null)
						{
							// Free-running and audio-paced: engine.mix per step and engine.execute
							// per slice, in the same three device layouts as above.
							int cycles = cycleDebt;
							if(cycles >= cyclesPerSlice)
							{
								cycles -= cyclesPerSlice;
								engine.execute();
							}
							if(speedShift == 0)
							{
								while(runRequested)
								{
									while((cycles += engine.mix(ledScanner.tick(cpu.run() + memory.takeWaitCount()))) < cyclesPerSlice) {}
									cycles -= cyclesPerSlice;
									engine.execute();
								}
							}
							else if(speedShift < 0)
							{
								final int shift = -speedShift;
								while(runRequested)
								{
									while((cycles += engine.mix(ledScanner.tick((cpu.run() << shift) + memory.takeWaitCount()))) < cyclesPerSlice) {}
									cycles -= cyclesPerSlice;
									engine.execute();
								}
							}
							else
							{
								while(runRequested)
								{
									while((cycles += engine.mix(ledScanner.tick((cpu.run() >>> speedShift) + memory.takeWaitCount()))) < cyclesPerSlice) {}
									cycles -= cyclesPerSlice;
									engine.execute();
								}
							}
							cycleDebt = cycles;
						}
						else if(ledScanner != null)
						{
							int cycles = cycleDebt;
							if(cycles >= cyclesPerSlice)
							{
								cycles -= cyclesPerSlice;
								engine.execute();
								keyboard.tick();
							}
							if(speedShift == 0)
							{
								while(runRequested)
								{
									while((cycles += joystick.tickJoystick(engine.mix(ledScanner.tick(video.emulateCycles(cpu.run() + memory.takeWaitCount()))))) < cyclesPerSlice) {}
									cycles -= cyclesPerSlice;
									engine.execute();
									keyboard.tick();
								}
							}
							else if(speedShift < 0)
							{
								final int shift = -speedShift;
								while(runRequested)
								{
									while((cycles += joystick.tickJoystick(engine.mix(ledScanner.tick(video.emulateCycles((cpu.run() << shift) + memory.takeWaitCount()))))) < cyclesPerSlice) {}
									cycles -= cyclesPerSlice;
									engine.execute();
									keyboard.tick();
								}
							}
							else
							{
								while(runRequested)
								{
									while((cycles += joystick.tickJoystick(engine.mix(ledScanner.tick(video.emulateCycles((cpu.run() >>> speedShift) + memory.takeWaitCount()))))) < cyclesPerSlice) {}
									cycles -= cyclesPerSlice;
									engine.execute();
									keyboard.tick();
								}
							}
							cycleDebt = cycles;
						}
						else
						{
							int cycles = cycleDebt;
							if(cycles >= cyclesPerSlice)
							{
								cycles -= cyclesPerSlice;
								engine.execute();
								keyboard.tick();
							}
							if(speedShift == 0)
							{
								while(runRequested)
								{
									while((cycles += joystick.tickJoystick(engine.mix(video.emulateCycles(cpu.run() + memory.takeWaitCount())))) < cyclesPerSlice) {}
									cycles -= cyclesPerSlice;
									engine.execute();
									keyboard.tick();
								}
							}
							else if(speedShift < 0)
							{
								final int shift = -speedShift;
								while(runRequested)
								{
									while((cycles += joystick.tickJoystick(engine.mix(video.emulateCycles((cpu.run() << shift) + memory.takeWaitCount())))) < cyclesPerSlice) {}
									cycles -= cyclesPerSlice;
									engine.execute();
									keyboard.tick();
								}
							}
							else
							{
								while(runRequested)
								{
									while((cycles += joystick.tickJoystick(engine.mix(video.emulateCycles((cpu.run() >>> speedShift) + memory.takeWaitCount())))) < cyclesPerSlice) {}
									cycles -= cyclesPerSlice;
									engine.execute();
									keyboard.tick();
								}
							}
							cycleDebt = cycles;
						}
					}
				}
				// After each pass, queued sound is discarded and pauseWork is called before the
				// next pass rereads running, muted and speedShift.
				engine.discardQueued();
				pauseWork();
			}
		}
		catch(InterruptedException e)
		{
			// An interruption ends the loop; it is logged and the finally block still shuts the
			// devices down.
			Log.error(null, e);
		}
		finally
		{
			// Shutdown runs however the loop ends: engine first, then the LED sink, video,
			// keyboard, and the joystick, which is null on models 0, 6 and 7.
			engine.exit();
			if(ledScanner != null)
			{
				FrameSink sink = ledScanner.sink;
				if(sink != null)
				{
					sink.exit();
					// active stays true, so clearing sink makes the next run rebind the frame
					// through the sink-changed path.
					ledScanner.sink = null;
				}
			}
			if(video != null)
			{
				video.exit();
			}
			keyboard.exit();
			if(joystick != null)
			{
				joystick.exit();
			}
		}
	}

	public final boolean isAudioPaced()
	{
		// Returns the value execute last read from engine.isReady, or engine.isEnabled before the
		// first pass.
		return audioPaced;
	}

	public final boolean onSignal(int id, boolean down)
	{
		// While the machine is not running, every signal is ignored and true is returned.
		if(!running) return true;
		// Id -2 (RET key, NMI on the TK-85) raises the request on press and returns the inverse of
		// down. Any other id holds ledScanner reset while pressed, then resets the machine on release.
		if(id == -2)
		{
			if(down)
			{
				interrupts.raiseNmi();
			}
			return !down;
		}
		else
		{
			if(down)
			{
				// On press, waitIdle runs before the scanner is reset; the full reset waits for
				// the release.
				waitIdle();
				if(ledScanner != null) ledScanner.reset();
				return true;
			}
			else
			{
				resetWith(false);
				return false;
			}
		}
	}

	public final void interrupt()
	{
		// Requests made before execute starts or after it ends are dropped.
		if(running)
			interrupts.interrupt();
	}

	public final boolean toggleConfigBit(int i)
	{
		// sign is true when bit i is set now, so the toggle clears it, and that value is returned.
		// With configBits 0b0110 and i 1, bitFlag is 2, sign is true and configBits becomes
		// 0b0100. Cases 0 to 2 pass the new bits (old ^ bitFlag) to the device before configBits
		// changes; configuration.optionBits is not updated here.
		final int bitFlag = (1<<i);
		boolean sign = ((configBits ^ bitFlag) & bitFlag) == 0;
		switch(i)
		{
			case 0:  //STEP Mode
				// Model 5 has no step-mode entry in its option list, so its interrupt logic is
				// left unchanged.
				if(modelId != 5)
				{
					interrupts.setStepMode(configBits ^ bitFlag);
				}
				break;
			case 1:  //WAIT@AllMc
			case 2:  //WAIT@RdROM
				memory.setWaitStates(configBits ^ bitFlag);
				break;
			case 3:
				waitIdle();
				// For bit 3, the result and the new bit state come from memory.toggleBasicLevel()
				// instead of the old bit.
				sign = memory.toggleBasicLevel();
				core.refresh();
				break;
			default:
				break;
		}
		if(sign)
		{
			this.configBits &= ~bitFlag;
		}
		else
		{
			this.configBits |= bitFlag;
		}
		return sign;
	}

	/**
	 * ledPanel is set only by attachStreams and is cleared by onExit.
	 */
	public final boolean toggleLedFilter()
	{
		return ledPanel.toggleFilter();
	}

	public final int setLedDrive(int drive)
	{
		return ledPanel.setDrive(drive);
	}

	/**
	 * The video methods from here down assume a display exists. They must not be called for
	 * models 0, 6 or 7, where video is null.
	 */
	public final File loadPalette(int slot, File file)
	{
		// waitIdle runs before the palette changes. The border is pushed straight to the screen
		// only while the machine is stopped, and getBorderColor then receives running, which is
		// false.
		waitIdle();
		final File loaded = video.loadPalette(slot, file);
		if(!running && screen != null)
		{
			screen.setBorderColor(video.getBorderColor(running));
		}
		return loaded;
	}

	public final int selectPalette(int slot)
	{
		waitIdle();
		video.selectPalette(slot);
		if(!running && screen != null)
		{
			screen.setBorderColor(video.getBorderColor(running));
		}
		return slot;
	}

	public final int selectBaseColor(int slot)
	{
		// selectBaseColor, toggleNoise, toggleHold and getDisplayName go straight to video without
		// calling waitIdle.
		return video.selectBaseColor(slot);
	}

	public final boolean toggleNoise()
	{
		return video.toggleNoise();
	}

	public final int selectDotColor(int slot)
	{
		waitIdle();
		return video.selectDotColor(slot);
	}

	public final boolean toggleHold()
	{
		return video.toggleHold();
	}

	public final String getDisplayName()
	{
		return video.getName();
	}

	public final void saveScreenshot(File file)
	{
		waitIdle();
		video.saveScreenshot(file);
	}

	public final int setSerialDelay(int delay)
	{
		// Only models 4 and 5 have serial. Every other model returns delay unchanged.
		return (serial != null)?serial.setDivider(delay):delay;
	}

	public final void attachPaddle(AnalogInput input, int item)
	{
		waitIdle();
		// Models without a joystick (0, 6 and 7) return here, after waitIdle has already run.
		if(joystick == null) return;
		joystick.setJoystickItem(input, item);
	}

	protected final boolean onTraceEvent(int id, boolean active)
	{
		// Ids 2 and 4 are positions in the debug list that buildOptions(9) returns: the register
		// trace entry goes to core and the memory trace entry to memory. Other ids are ignored,
		// and active is returned unchanged in every case.
		switch(id)
		{
			case 4:
				memory.setDebug(active);
				break;
			case 2:
				core.setDebug(active);
				break;
			default:
				break;
		}
		return active;
	}

	public final void openDebugger()
	{
		waitIdle();
		Log.notice("Debug:1", "デバッガ(メモリエディタ)をご利用ください");
		// The debugger is opened with this machine after waitIdle and a logged notice.
		core.showDebugger(this);
	}

	public final void clearDebugState()
	{
		waitIdle();
		// Debugging ends: no breakpoint or trap is left, the trace stops and the run goes on.
		core.clearTraps();
		core.setTracing(false);
		resume();
	}

	public final File loadBinary(File file)
	{
		waitIdle();
		// The buffer starts as a copy of all 64K of current memory, the file is read over it, and
		// only the span readBinary reports is written back. For span 0x0100_8000, 256 cells from
		// 0x8000 are restored, then core.refresh runs.
		int[] ram = new int[0x1_0000];
		memory.copyMemory(ram, 0);
		//下位16ビットが開始アドレス、上位16ビットが長さ
		int span = CpuCore.readBinary(null, file, ram, 0);
		memory.restoreMemory(0, ram, (span & 0x0000FFFF), (span >>> 16));
		core.refresh();
		return file;
	}

	public final File loadIntelHex(File file)
	{
		waitIdle();
		// Same copy, read and restore steps as loadBinary, with readIntelHex as the reader and the
		// same span layout.
		int[] ram = new int[0x1_0000];
		memory.copyMemory(ram, 0);
		int span = CpuCore.readIntelHex(null, file, ram, 0);
		memory.restoreMemory(0, ram, (span & 0x0000FFFF), (span >>> 16));
		core.refresh();
		return file;
	}

	public final File loadRam(File file)
	{
		waitIdle();
		// memory.loadRam may return a different File, and that is what the caller gets back.
		file = memory.loadRam(file);
		core.refresh();
		return file;
	}

	public final File saveRam(File file)
	{
		waitIdle();
		// Calls memory.saveRam after waitIdle and returns the File memory hands back.
		return memory.saveRam(file);
	}
}
