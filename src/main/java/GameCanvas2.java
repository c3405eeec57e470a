import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class GameCanvas2 extends Canvas
{
	public static byte mode;
	public static int baseX = 176;
	public static int baseY = 204;
	public static int offsetX = 0;
	public static int stepX = 0;
	public static int stepY = 0;
	public static int speedX = 0;
	public static int lineHeight = 0;
	public static int gap = 0;
	public static int color = -1;
	public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

	static
	{
		byte[] data1 = new byte[] { 1, 6, 2, 5, 20, 22, 21 };
		byte[] data2 = new byte[] { -1, -2, -3, -4, -5, -6, -7 };
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
	}

	public static Random random = new Random();

	/**
	 * All the layout fields are static, so every new instance overwrites the values shared by the
	 * whole class.
	 */
	public GameCanvas2()
	{
		Command command1 = new Command("确定", Command.OK, 0);
		Command command2 = new Command("返回", Command.BACK, 0);
		setFullScreenMode(true);
		baseX = 176;
		baseY = 204;
		// mode is fixed at 2 just before the switch, so the constructor only ever applies case 2.
		mode = 2;
		switch (mode)
		{
		case 0:
			baseY = 208;
			lineHeight = 15;
			break;
		case 1:
			baseY = 224;
			stepX = 4;
			stepY = 4;
			speedX = 12;
			lineHeight = 23;
			break;
		case 2:
			baseY = 204;
			offsetX = 5;
			stepX = 8;
			gap = 4;
			stepY = 3;
			speedX = -12;
			lineHeight = 13;
			color = -460552;
			break;
		}
	}

	public void paint(Graphics g)
	{}

	/**
	 * Math.abs(Integer.MIN_VALUE) stays negative, so that one input comes back below zero.
	 */
	public static int clampAbs(int value)
	{
		int absValue = Math.abs(value);
		return absValue == -11 ? 21 : absValue;
	}
}
