/*
 * Opens WebFrame on the Swing thread and waits until its editor pane shows the expected page text.
 * It then runs the main methods of three tools with System.out captured, and checks the start, a
 * middle line and the end of what they printed together.
 */
package com.ga.condor.wikisearch;

import static com.ga.condor.wikisearch.WikiTestKit.*;
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.Callable;

import javax.swing.JEditorPane;
import javax.swing.SwingUtilities;

import org.junit.Test;

import com.ga.condor.TestEnv;
import com.ga.condor.wikisearch.contentbased.WikiLinkExtractor;
import com.ga.condor.wikisearch.fetcher.rating.WikiArticleRatingTool;
import com.ga.condor.wikisearch.gui.WebFrame;

public class WikiProgramsTest {

	@Test
	public void webFrameShowsItsPageAndTheToolsPrintTheirResults() throws Exception {
		TestEnv.stub();
		// A one-element array lets the Runnable hand back the frame it builds on the event thread.
		final WebFrame[] frame = new WebFrame[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				frame[0] = new WebFrame();
			}
		});
		try {
			final JEditorPane page = find(frame[0], JEditorPane.class, null);
			waitFor("the page", new Callable<Boolean>() {
				public Boolean call() throws Exception {
					return page.getDocument().getText(0, page.getDocument().getLength()).contains("Java ist eine Technik");
				}
			});
		} finally {
			// Disposed in finally so that a timeout does not leave the window open.
			frame[0].dispose();
		}
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			WikiLinkExtractor.main(null);
			WikiArticleRatingTool.main(null);
			WikiFetchConfiguration.main(null);
		} finally {
			// Restored in finally so that a tool that throws does not keep output captured.
			System.setOut(out);
		}
		// Carriage returns are dropped so the checks match on either line ending.
		String printed = buf.toString().replace("\r", "");
		assertTrue(printed, printed.startsWith("PAGE: " + EN + "Coolhunting\n"));
		assertTrue(printed, printed.contains("\t" + EN + "Trend: 2\n"));
		assertTrue(printed, printed.endsWith("Importance: mid\nQuality: b\nenglish\ngerman\n"));
	}
}
