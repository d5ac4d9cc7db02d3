package com.altemex.kiosk;

import org.json.JSONArray;
import org.junit.Test;

import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;

public class EscPosRendererTest {
	private static final String OPENING = "\u001ba\u0000";
	private static final String CLOSING = "\u001bd\u0003\u001dV\u0000";

	/** The text a card renders to, between the opening and the closing. */
	private static String body(String card) throws Exception {
		String out = new String(EscPosRenderer.render(new JSONArray(card), false), StandardCharsets.US_ASCII);
		assertEquals(OPENING, out.substring(0, OPENING.length()));
		assertEquals(CLOSING, out.substring(out.length() - CLOSING.length()));
		return out.substring(OPENING.length(), out.length() - CLOSING.length());
	}

	@Test
	public void textIsCentredOrLeftAndTruncatedTo32Columns() throws Exception {
		String long40 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789abcd";
		assertEquals("\u001ba\u0001" + "              ABCD\n" + long40.substring(0, 32) + "\n"
				+ "\u001ba\u0000" + long40.substring(0, 32) + "\n",
			body("[{kind:'align',value:'center'},{kind:'text',value:'ABCD'},{kind:'text',value:'" + long40 + "'},"
				+ "{kind:'align',value:'right'},{kind:'text',value:'" + long40 + "'}]"));
	}

	@Test
	public void twoColumnsFillTheLineAndKeepOneSpaceWhenTooLong() throws Exception {
		assertEquals("Total                      12,50\n" + "ABCDEFGHIJKLMNOPQRSTUVWXYZ0 9,99\n",
			body("[{kind:'twoCol',left:'Total',right:'12,50'},"
				+ "{kind:'twoCol',left:'ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789',right:'9,99'}]"));
	}

	@Test
	public void accentsFoldToAsciiAndOtherCharactersBecomeQuestionMarks() throws Exception {
		assertEquals("Cafe creme brulee, OEuf, CA ILE\nPi?a 5?\n",
			body("[{kind:'text',value:'Café crème brûlée, Œuf, ÇA ÎLE'},{kind:'text',value:'Piña 5€'}]"));
	}

	@Test
	public void sizeBlocksFollowTheirValueAndUnknownKindsAreIgnored() throws Exception {
		assertEquals("\u001b!\u0030\u001b!\u0000\u001b!\u0010", body("[{kind:'doubleSize',value:true},{kind:'doubleSize'},"
			+ "{kind:'bogus',value:'x'},{kind:'doubleHeight',value:true}]"));
	}
}
