import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;

import javax.microedition.lcdui.Form;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class ChatTest extends MidletHarness {

	static final String SERVER = "http://localhost:18080/chat?name=";
	static Process server;
	static ChatScreen chat;

	@BeforeClass
	public static void start() throws Exception {
		startServer();
		startMidlet();
	}

	@AfterClass
	public static void stop() {
		server.destroy();
	}

	static void startServer() throws Exception {
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		server = new ProcessBuilder(java, "stubs/ChatServer.java", "18080").redirectErrorStream(true).redirectOutput(new File("target/chat-server.log")).start();
		waitFor(() -> {
			try {
				poll("nobody");
				return true;
			} catch (Exception ex) {
				return false;
			}
		});
	}

	static String poll(String name) throws Exception {
		InputStream in = new URL(SERVER + name).openStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int b; (b = in.read()) != -1;) {
			out.write(b);
		}
		in.close();
		return out.toString("UTF-8");
	}

	/**
	 * Enters the chat from the menu when the last test left it, with the input panel closed on the
	 * public tab and nothing chosen.
	 */
	@Before
	public void enterChat() throws Exception {
		if (GameCanvas.screenState == 0) {
			while (canvas.menu.selectedIndex() != 1) {
				press(DOWN);
			}
			press(FIRE);
		}
		waitFor(() -> GameCanvas.screenState == 21);
		chat = canvas.chat;
		ChatScreen.inputOpen = false;
		ChatScreen.activeTab = 0;
		chat.userIndex = 0;
		chat.privateChat = false;
	}

	/**
	 * Types text in the form opened from the text row, confirms it, and sends it.
	 */
	static void say(String text) throws Exception {
		chat.focusRow = 0;
		press(UP);
		assertEquals(4, chat.focusRow);
		press(FIRE);
		waitFor(() -> GameMidlet.display.getCurrent() instanceof Form);
		chat.textField.setString(text);
		// The headless host has no soft buttons on a Form: hand in the form's 发言 command as the
		// window's right soft button does.
		chat.commandAction(chat.sendCommand, GameMidlet.display.getCurrent());
		assertEquals(text, chat.inputText);
		waitFor(() -> canvas.isShown());
		while (chat.inputText.length() > 0) {
			waitFor(() -> canvas.downloader == null);
			press(SOFT_LEFT);
		}
	}

	@Test
	public void aPublicLineArrivesInThePublicTabWithItsChineseAndSpacesIntact() throws Exception {
		press(SOFT_RIGHT);
		assertTrue(ChatScreen.inputOpen);
		say("你好 世界");
		waitFor(() -> chat.publicLines[99].equals("player:你好 世界"));
		assertTrue(poll("someone").contains("0,player:你好 世界,0,0"));
	}

	@Test
	public void aWarTabLineArrivesInTheWarTab() throws Exception {
		press(RIGHT);
		press(SOFT_RIGHT);
		say("集合");
		waitFor(() -> chat.warLines[99].equals("player:集合"));
	}

	@Test
	public void aPrivateLineReachesOnlyItsSenderAndTarget() throws Exception {
		poll("yi");
		poll("zz");
		press(SOFT_RIGHT);
		press(FIRE);
		assertTrue(chat.editing);
		press(DOWN);
		press(DOWN);
		press(DOWN);
		press(FIRE);
		assertFalse(chat.editing);
		assertEquals("yi", chat.userNames[chat.userIndex]);
		press(DOWN);
		press(DOWN);
		press(FIRE);
		assertTrue(chat.privateChat);
		say("悄悄话");
		waitFor(() -> chat.myLines[99].equals("player:悄悄话"));
		assertTrue(poll("yi").contains("2,player:悄悄话"));
		assertEquals("", poll("zz"));
		poll("bob&tab=0&to=player&private=1&color=6&icon=2&text=hi");
		waitFor(() -> chat.myLines[99].equals("bob:hi"));
		assertEquals(6, chat.myColors[99]);
		assertEquals(2, chat.myIcons[99]);
	}

	@Test
	public void emptyTextSendsNothing() throws Exception {
		press(SOFT_RIGHT);
		chat.inputText = "";
		// Hold off the 4-second poll, past one that may be under way, and point requests at a
		// closed port: a send would leave the failure notice.
		chat.lastRefreshTime = Long.MAX_VALUE;
		int tick = chat.blinkTick;
		waitFor(() -> chat.blinkTick > tick && canvas.downloader == null && canvas.notice.equals(""));
		String url = canvas.chatUrl;
		canvas.chatUrl = "http://localhost:1/chat";
		try {
			press(SOFT_LEFT);
			waitFor(() -> canvas.downloader == null);
			assertEquals("", canvas.notice);
		} finally {
			canvas.chatUrl = url;
			chat.lastRefreshTime = 0;
		}
	}

	/**
	 * The chat is pointed at a server of the test's own, which sends its answer in chunks with no
	 * Content-Length. MicroEmulator's connection throws on a status from 400 up, so the answer
	 * with no body that is not 200 is a redirect, which MIDP does not follow.
	 */
	@Test
	public void aLongAnswerWithNoLengthArrivesWholeAndANon200AnswerWithNoBodyFails() throws Exception {
		StringBuilder lines = new StringBuilder();
		for (int i = 0; i < 100; i++) {
			lines.append("0,line ").append(i).append(",0,0\n");
		}
		Object[] answer = { 200, lines.toString() };
		HttpServer other = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		other.createContext("/", exchange -> {
			byte[] body = ((String) answer[1]).getBytes("UTF-8");
			exchange.sendResponseHeaders((Integer) answer[0], body.length == 0 ? -1 : 0);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		other.start();
		String url = canvas.chatUrl;
		canvas.chatUrl = "http://localhost:" + other.getAddress().getPort() + "/chat";
		try {
			chat.lastRefreshTime = 0;
			waitFor(() -> chat.publicLines[99].equals("line 99"));
			answer[0] = 302;
			answer[1] = "";
			chat.lastRefreshTime = 0;
			waitFor(() -> canvas.notice.equals("网络连接失败"));
		} finally {
			canvas.chatUrl = url;
			other.stop(0);
		}
		waitFor(() -> canvas.notice.equals(""));
	}

	@Test
	public void theFailureNoticeShowsWhileTheServerIsDown() throws Exception {
		server.destroy();
		server.waitFor();
		try {
			waitFor(() -> canvas.notice.equals("网络连接失败"));
		} finally {
			startServer();
		}
		waitFor(() -> canvas.notice.equals(""));
	}

	@Test
	public void keysSwitchTabsScrollAndLeave() throws Exception {
		press(RIGHT);
		assertEquals(1, ChatScreen.activeTab);
		press(LEFT);
		press(LEFT);
		assertEquals(2, ChatScreen.activeTab);
		press(UP);
		assertEquals(1, chat.scrollOffset);
		press(DOWN);
		assertEquals(0, chat.scrollOffset);
		press(SOFT_LEFT);
		waitFor(() -> GameCanvas.screenState == 0);
	}
}
