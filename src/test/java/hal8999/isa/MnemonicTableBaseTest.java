/*
 * Assembles one program in the Intel and in the alternate mnemonics and checks that both give the
 * same bytes, for the 8080 and the 8085 tables, and that bad input throws or yields 0.
 */
package hal8999.isa;

import static org.junit.jupiter.api.Assertions.*;

import hal8999.errors.Resources;

import org.junit.jupiter.api.Test;

class MnemonicTableBaseTest {

	/**
	 * The result packs the start address into the low 16 bits and the byte count into the high 16
	 * bits; only that range of the image is copied out.
	 */
	private static int[] assemble(MnemonicTableBase table, String text) throws Exception {
		int[] image = new int[0x10000];
		int v = table.assemble(image, text, 0x8000);
		int[] bytes = new int[v >>> 16];
		System.arraycopy(image, v & 0xFFFF, bytes, 0, bytes.length);
		return bytes;
	}

	@Test
	void bothSyntaxesGiveTheSameBytes() throws Exception {
		int[] intel = assemble(new Intel8080Mnemonics(), "X EQU 10\nTOP: MVI A,0FH\n LXI H,TOP+1\n MOV M,A\n"
				+ " ADD M\n SUI X-2 ; comment\n JNZ TOP\n RST 7\n PUSH PSW\n OUT 0F8H\n DW $\n DB 'ok',1");
		int[] alt = assemble(new Intel8080AltMnemonics(), "X EQU 10\nTOP: LD A,0FH\n LD HL,TOP+1\n LD (HL),A\n"
				+ " ADD A,(HL)\n SUB X-2 ; comment\n JP NZ,TOP\n RST 38H\n PUSH AF\n OUT (0F8H),A\n DW $\n DB 'ok',1");
		// DW $ gives 8010h, its own address, because the 16 bytes before it start at 8000h where
		// TOP is.
		assertArrayEquals(new int[] { 0x3E, 0x0F, 0x21, 0x01, 0x80, 0x77, 0x86, 0xD6, 0x08, 0xC2, 0x00, 0x80,
				0xFF, 0xF5, 0xD3, 0xF8, 0x10, 0x80, 'o', 'k', 1 }, intel);
		assertArrayEquals(intel, alt);
		assertArrayEquals(assemble(new Intel8085Mnemonics(), "RIM\nLDHI 5\nJX5 0\nDSUB"),
				assemble(new Intel8085AltMnemonics(), "RIM\nLD DE,HL+5\nJP X5,0\nSUB HL,BC"));
	}

	@Test
	void badOperandIsAnError() {
		Resources e = assertThrows(Resources.class, () -> assemble(new Intel8080Mnemonics(), "NOP\n MOV A,Q"));
		assertEquals("line 2: MOV A,Q : bad operand", e.getMessage());
		assertThrows(Resources.class, () -> assemble(new Intel8080AltMnemonics(), "LD A,300"));
		// An undefined label makes assembleText return 0 rather than throw.
		assertEquals(0, new Intel8080Mnemonics().assembleText(new int[0x10000], "JMP NOWHERE"));
	}
}
