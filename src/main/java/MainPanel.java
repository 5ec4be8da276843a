/*
 * Runs a basketball shooting game on a Swing panel, with AWT controls and text on the left and a
 * stage starting stageLeft pixels in that is drawn from an int pixel buffer. The constructor
 * starts a thread that loops at about 25 frames a second. Each frame it copies the background into
 * pixAll, moves the ball under gravity and spin, and tests it against the rings, backboard, stay,
 * net, floor and walls. It then draws sprite pixel lists into the buffer and publishes it through
 * a MemoryImageSource. Dragging from the ball sets a shot's velocity and spin, dragging the
 * backboard moves the basket, and the start button or Enter begins a timed, scored round. Sprites
 * are prebuilt for each scale and cached, and size, sound, gravity, scale and basket position are
 * stored in info.txt between runs.
 */
import java.applet.Applet;
import java.applet.AudioClip;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.DisplayMode;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Label;
import java.awt.MediaTracker;
import java.awt.Polygon;
import java.awt.Scrollbar;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.DirectColorModel;
import java.awt.image.ImageObserver;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MidiUnavailableException;
import javax.swing.JPanel;

/**
 * Implements every listener itself and registers itself in init, so all input arrives on the AWT
 * event thread while run executes on the thread created in the constructor.
 */
public class MainPanel  extends JPanel
	implements Runnable, MouseMotionListener, MouseListener, KeyListener, ActionListener, ItemListener, AdjustmentListener, ComponentListener{

	private Checkbox chkSetBall, chkBGM, chkSound;
	private Button btnReset;
	private Label lblInf,	lblImageSize, lblGravity;
	private Scrollbar sBar, gsBar;

	/**
	 * Centre x of the info and start images and the y rows of the two info images, set from the
	 * stage size in run and changePanelSize.
	 */
	private int
		giCX, gi0Y, gi1Y;

	/**
	 * Frame buffer of stageW*stageH packed RGB values indexed y*stageW+x in stage coordinates. The
	 * MemoryImageSource built in changePanelSize wraps this exact array, so both must be replaced
	 * together when the size changes.
	 */
	private int[] pixAll;

	private MemoryImageSource source;

	/**
	 * Sprite scale, kept within 0.5..1.0 by getCookie, the Shift+arrow keys and the scale slider.
	 * expRatioPre is the scale last built by expandImage, and callers compare against it to skip a
	 * rebuild when nothing changed.
	 */
	private double
		expRatio = 0.6, expRatioPre = 0.6;

	/**
	 * Marks which scales already have cached sprite lists, indexed by round(expRatio*100-50). 0.5
	 * maps to 0, 0.6 to 10 and 1.0 to 50, so 51 slots cover every hundredth.
	 */
	private boolean[] isExp = new boolean[51];

	/**
	 * Offset from the basket's top-left corner to the point where the basket drag began, kept so
	 * the basket does not jump to the pointer.
	 */
	private int offsetX, offsetY;

	/**
	 * Stage geometry recomputed by GoalPos from basketLeft, basketTop and expRatio. r1 and r2 are
	 * the two ring points, treated as round obstacles; board is the backboard rectangle; stay is
	 * the bar from r2 to the board, with a flat upper edge and a slanted lower edge; net is the
	 * rectangle that catches a goal.
	 */
	private int
		r1X, r1Y, r2X, r2Y,
		boardLX, boardTY,
		boardRX, boardBY,
		boardCX,
		stayTLX, stayTLY, stayTRX, stayTRY,
		stayBLX, stayBLY, stayBRX, stayBRY,
		netTLX, netTRX, netTY,
		netBLX, netBRX, netBY;

	/**
	 * BBDistance is the distance from the ball's start spot to the ring midpoint divided by
	 * expRatio, so it does not change with sprite scale. ballR is 50*expRatio, and basketLeft and
	 * basketTop place the basket sprite's top-left corner on the stage.
	 */
	private int
		BBDistance,
		ballR,
		basketLeft, basketTop;

	/**
	 * Ball state in stage pixels per frame. Vertical speed is never integrated directly: each
	 * frame ballVY = ballVY0 + gravity*ballTime, so a bounce sets ballVY0 and resets ballTime to
	 * restart the arc. ballSpin counts rotation frames advanced per step, and ballSV is the
	 * matching surface speed 2*pi*ballSpin*ballR/ballDivs.
	 */
	private double
		ballCX, ballCY, preBCX, preBCY, ballVX, ballVY, ballVel,
		ballVY0 = 0.0,
		ballSpin = 0.0, ballSV = 0.0;

	/**
	 * Spin limit in frames per step, in both directions; at 10 the ball turns 100 degrees a frame.
	 */
	private final int
		maxSpin = 10;

	/**
	 * Id of the surface hit most recently, or 0 when none; chRing1 lists the numbering.
	 */
	private int lastHit;
	/**
	 * Drag start point, drag vector and current pointer, all in stage coordinates, which are panel
	 * x minus stageLeft.
	 */
	private int StX, StY, deltaX, deltaY, mouseX, mouseY;
	/**
	 * fulcrum is the perpendicular distance from the ball centre to the drag line, and VecX and
	 * VecY give the vector to the foot of that perpendicular. tmpSpin grows while the button is
	 * held, and these values together set the spin of the shot.
	 */
	private double fulcrum, VecX, VecY, tmpSpin;

	private final double Root2 = Math.sqrt(2.0), pi=Math.PI;

	private Polygon
		polyBasket,
		polyBtnStart;

	/**
	 * Round statistics shown in the side panel. percentGot uses integer division, so 2 goals in 3
	 * shots gives 66.
	 */
	private int
		numShoot,
		numSuccess,
		percentGot,
		scoreTotal,
		startLeft, startTop;

	/**
	 * timeAllowed and timePassed are whole seconds; the other times are milliseconds. Flight time
	 * between timeBMStart and timeBMStop is added to timeDeduction, so the round clock only runs
	 * while the ball is at rest.
	 */
	private long
		timeAllowed,
		timeDeduction,
		timeBMStart,
		timeBMStop,
		timePassed;

	/**
	 * State flags shared by the loop and the input handlers. ballSetting means the ball is rolling
	 * back to the left wall in fixed-point mode. isBeginning covers the countdown, isGameBegun the
	 * timed round and isGameOver the result screen. ballCaught means the ball is wedged between
	 * the backboard and the right wall.
	 */
	private boolean
		ballMoving, ballSetting, DragStart, isIncSpin,
		basketMove, isStageArrange, isGoal, isNetIn, isOctopus,
		ballCaught,
		bwSpan,
		isKeyLeft, isKeyRight, isKeyShift, isKeyControl, isSound, isBGM,
		isResetClicked, isAppRunning,

		isGameBegun, isBeginning, isGameOver, isRegist, 
		isTimeCaution;

	/**
	 * ballTime advances by TimeDelta*expRatio per frame, so smaller sprites also fall more slowly
	 * in pixels. MinG and MaxG (4.9 and 19.6) bound the stored gravity and match the slider's
	 * reachable range of 49 to 196 tenths.
	 */
	private double
	ballTime,
		TimeDelta = 1.0,
		MinG = 4.9, MaxG = MinG * 4,
		gravity = 9.8;

	/**
	 * Background scaled to the stage and copied into pixAll at the start of every frame.
	 */
	private int[] pixBack;

	/**
	 * Overlay images grabbed at these fixed sizes. drawInfo reads them as rows of exactly that
	 * width.
	 */
	private int[] pixGameBoro, pixGInfo0, pixGInfo1, pixGameOver;
	private final int
		imgGBW = 238, imgGBH = 37, gInfo0W = 67, gInfo0H = 12, gInfo1W = 107, gInfo1H = 13,
	overW = 181, overH = 30;

	private int[] pixStart;
	private final int
		startW = 80, startH = 23;

	/**
	 * Countdown images, indexed by countDown from 3 down to 0.
	 */
	private int[][] pixGo 			= new int[4][];
	private final int[] goW = {121, 19, 36, 35},
											goH = {70, 61, 61, 61};

	/**
	 * 36 rotation frames, 10 degrees apart. setBDA is 3, the spin in frames per step used while
	 * the ball rolls back in fixed-point mode.
	 */
	private final int ballDivs = 36, setBDA = ballDivs / 12;

	/**
	 * The octopus sprite has 20 frames, loaded from separately numbered files rather than made by
	 * rotation.
	 */
	private final int octDivs = 20;

	/**
	 * Working sprite lists for the current scale. For frame i, three parallel arrays give each
	 * non-black pixel's x offset, y offset and colour, so drawing only touches opaque pixels.
	 */
	private	int[][] pixOct	= new int[octDivs][], pixOctX	= new int[octDivs][], pixOctY	= new int[octDivs][],
						pixBall	= new int[ballDivs][],pixBallX	= new int[ballDivs][], pixBallY	= new int[ballDivs][];

	/**
	 * Basket sprite list; unlike the ball, its offsets are measured from the image's top-left
	 * corner.
	 */
	private int[] pixBasket, pixBasketX, pixBasketY;

	/**
	 * Five net frames, each stretched vertically by a different amount. Frame 2 is unstretched and
	 * is the one drawn while the net is still.
	 */
	private final int nets = 5;
	private int[][] pixNetF = new int[nets][], pixNetFX = new int[nets][], pixNetFY = new int[nets][],
				 pixNetB = new int[nets][],  pixNetBX = new int[nets][],  pixNetBY = new int[nets][];

	/**
	 * Per-scale copies of every sprite list, filled the first time a scale is built, with
	 * expBallPixs and expOctPixs holding the pixel counts. The first index is the scale slot from
	 * isExp.
	 */
	private int[][]	expBallPixs = new int[51][ballDivs], expOctPixs = new int[51][octDivs];
	private int[][][]  expPixBallX = new int[51][ballDivs][], expPixOctX = new int[51][octDivs][],
							expPixBallY = new int[51][ballDivs][], expPixOctY = new int[51][octDivs][],
							expPixBall = new int[51][ballDivs][], expPixOct = new int[51][octDivs][];

	private int[] expBasketPixs	= new int[51];
	private int[][]  expPixBasketX = new int[51][], expPixBasketY = new int[51][], expPixBasket = new int[51][];

	/**
	 * The net caches are indexed the other way round: by net frame first and scale slot second.
	 */
	private int[][] expNetFPixs = new int[nets][51];
	private int[][][]expPixNetFX = new int[nets][51][], expPixNetFY = new int[nets][51][], expPixNetF = new int[nets][51][];
	private int[][] expNetBPixs = new int[nets][51];
	private int[][][]expPixNetBX = new int[nets][51][], expPixNetBY = new int[nets][51][], expPixNetB = new int[nets][51][];

	/**
	 * m_off is the image made from the MemoryImageSource and drawn by paintComponent. m_wait is
	 * the target frame period in milliseconds.
	 */
	private Thread m_th = null;
	private Image m_off;
	private int m_w, m_h, m_wait = 40;

	/**
	 * stageW and stageH are the size in use. stageWValue and stageHValue hold a pending size, set
	 * by componentResized and committed in changePanelSize before the buffers are rebuilt.
	 */
	private int 	stageW, stageH, stageWValue, stageHValue, stageSize;

	/**
	 * Fixed layout of the left side panel in panel pixels; the stage itself starts stageLeft
	 * pixels from the left edge. opRX2 and dragRX2 are right margins for right-aligned numbers.
	 */
	private final int
		stageLeft = 120, stageTop = 0,
		dateW = 60, dateH = 24,
		dateLeft = 12, dateTop = 4,
		opH=100, opW = 120, opLeft = 0, opTop = 36,
		opRX1=68, opRX2=112,
		rbH=20, rbW=76, rbLeft=10, rbTop=2*69,
		gscH=10, gscW=80, gscLeft=10, gscTop=180,
		scH=10, scW=80, scLeft=10, scTop=204,
		stbH=20, stbW=80, stbLeft=10, stbTop=222,
		lblH=20, lblW=100, lblLeft=10, lblTop=248,
		dragH=80, dragW=110, dragLeft=10, dragTop=268,
		dragRX1=72,dragRX2=102,
		bgmH=20, bgmW=60, bgmLeft=10, bgmTop=358,
		sbH=20, sbW=60, sbLeft=10, sbTop=378;

	/**
	 * Small off-screen panels for the date, the score and the drag or basket readout. The loop
	 * redraws them and paintComponent copies them to the screen.
	 */
	private Image iOp, iDrag, iDate;
	private Graphics gOp, gDrag, gDate;

	/**
	 * isLoaded lets paintComponent draw the stage only after run has built everything.
	 * isSizeChange suppresses drawing while a resize rebuilds the buffers.
	 */
	private boolean isLoaded = false, isSizeChange;
	private long
		m_lastTime,	
		timeCount, begunTime, endTime,
		timeCaution;
	/**
	 * netTurn is the net frame, moving between 0 and 4 in the direction given by netTurnDir.
	 * netTurnCount paces how often it moves.
	 */
	private int countDown, netTurn, netTurnDir = 1, netTurnCount;

	private AudioClip
		ball_floor, ball_wall, whistle, ball_ring, game_start, game_finish,
		ball_board, ball_boardtop, ball_net,
		cat, caution;

	/**
	 * Persisted switches, 1 for on and 0 for off, written to info.txt by setCookie.
	 */
	private int 	c_BGM=1, c_Sound=1, c_FixedPoint=1;


	/**
	 * Screen-derived limits and the chosen panel size. They are static, so every instance shares
	 * them.
	 */
	public static int PanelWIDTH, userPanelWIDTH, PanelHEIGHT, userPanelHEIGHT;
	/**
	 * Holds the thread that runs the game loop; the loop keeps going only while this field still
	 * refers to it.
	 */
	private Thread thread;
	private Thread thisThread;
	
	/**
	 * Screen size less a margin caps the panel size, and it must be set before getCookie, which
	 * clamps the stored size against it. The loop thread is started last, after init has created
	 * the controls that the thread positions.
	 */
	public MainPanel(){
		DisplayMode dm = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDisplayMode();
		PanelWIDTH  = dm.getWidth()-16;
		PanelHEIGHT = dm.getHeight()-40;
		getCookie();
		setPreferredSize(new Dimension(userPanelWIDTH,userPanelHEIGHT));
		setSize(userPanelWIDTH,userPanelHEIGHT);
		init();
		thread = new Thread(this);
		thread.start();
	}

	
	/**
	 * Only copies images the loop has already prepared: the stage, the date panel and the score
	 * panel, plus the drag panel while aiming or after the basket was arranged. Before loading
	 * finishes it shows a loading message instead.
	 */
	public void paintComponent(Graphics g){
		super.paintComponent(g);
		if(isLoaded)
		{
			if(!isSizeChange)
			{
				g.drawImage(m_off,stageLeft, stageTop,this);
				g.drawImage(iDate,dateLeft,dateTop,this);
				g.drawImage(iOp,opLeft,opTop,this);
				if(DragStart||isStageArrange)
				{
					g.drawImage(iDrag,dragLeft,dragTop,this);
				}
			}
		}
		else{
			g.clearRect(0,0,userPanelWIDTH,userPanelHEIGHT);
			g.setFont( new Font( "SansSerif", Font.BOLD, 24 ) );
			g.setColor(Color.BLUE);
			g.drawString("Loading image...",userPanelWIDTH/2,userPanelHEIGHT/2);
		}
	}
	/**
	 * Registers listeners, loads the music and sound clips and creates the controls. Each failed
	 * load is printed and not rethrown. Controls get their bounds later in changePanelSize because
	 * the layout is null.
	 */
	@SuppressWarnings("deprecation")
	public void init() {
		System.out.println("ver 2.04");
		this.setBackground(new Color(0xaa,0xee,0));
		addMouseMotionListener(this);
		addMouseListener(this);
		addKeyListener(this);
		addComponentListener(this);
		String sMidiName[] = {
				"park.mid", "cooking.mid"
		};
		// Music is loaded in this order. Elsewhere, play(1) is used during a timed round and
		// play(0) otherwise.
		for(int i=0; i<sMidiName.length; i++){
			try {
				MidiEngine.load("midis/" + sMidiName[i]);
			} catch (MidiUnavailableException e) {
				e.printStackTrace();
			} catch (InvalidMidiDataException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		try{
			game_start = Applet.newAudioClip(getClass().getResource("sounds/game_start.au"));
			game_finish = Applet.newAudioClip(getClass().getResource("sounds/game_finish.au"));
			ball_floor = Applet.newAudioClip(getClass().getResource("sounds/ball_floor.au"));
			ball_wall = Applet.newAudioClip(getClass().getResource("sounds/ball_floor.au"));
			ball_ring = Applet.newAudioClip(getClass().getResource("sounds/ball_ring.au"));
			ball_board = Applet.newAudioClip(getClass().getResource("sounds/ball_board.au"));
			ball_boardtop = Applet.newAudioClip(getClass().getResource("sounds/ball_boardtop.au"));
			ball_net = Applet.newAudioClip(getClass().getResource("sounds/ball_net.au"));
			cat = Applet.newAudioClip(getClass().getResource("sounds/cat.au"));
			caution = Applet.newAudioClip(getClass().getResource("sounds/caution.au"));
			whistle = Applet.newAudioClip(getClass().getResource("waves/whistle.wav"));
		}
		catch(java.lang.RuntimeException e){
			e.printStackTrace();
		}
		this.setLayout(null);
		// Gravity slider in tenths, so value 98 is 9.8. With a visible amount of 10, the largest
		// reachable value is 206-10 = 196, which is MaxG*10.
		gsBar = new Scrollbar( Scrollbar.HORIZONTAL, 98,10, 49, 206);
		gsBar.setBackground(new Color(0x88,0x88,0x00));
		add(gsBar);
		gsBar.addAdjustmentListener(this);
		gsBar.setUnitIncrement( 5 );
		// Scale slider in hundredths, reachable from 50 to 100 (expRatio 0.5 to 1.0). run sets its
		// real value from the stored scale.
		sBar = new Scrollbar( Scrollbar.HORIZONTAL, 0,10, 50, 110);
		sBar.setBackground(new Color(0x88,0x88,0x00));
		add(sBar);
		sBar.addAdjustmentListener(this);
		sBar.setUnitIncrement( 5 );
		Font lblF = new Font( "Dialog", Font.BOLD, 10 );
		getFontMetrics(lblF);
		
		lblGravity = new Label("L←Gravity→W");
		lblGravity.setFont(lblF);
		this.add(lblGravity);
		lblImageSize = new Label("S←Image Size→L");
		lblImageSize.setFont(lblF);
		this.add(lblImageSize);
		btnReset = new Button("Reset");
		btnReset.setBackground(Color.YELLOW);
		add(btnReset);
		btnReset.addActionListener(this);
		chkSetBall = new Checkbox("fixed point", c_FixedPoint>0);
		chkSetBall.setBackground(new Color(0xef,0x82,0x4d));
		add(chkSetBall);
		chkSetBall.addItemListener(this);
		lblInf = new Label("drag information");
		this.add(lblInf);
		// Checkbox states come from the persisted switches that getCookie read in the constructor.
		isBGM = c_BGM>0 ;
		chkBGM = new Checkbox("BGM", isBGM);
		chkBGM.setBackground(Color.YELLOW);
		add(chkBGM);
		chkBGM.addItemListener(this);
		isSound = c_Sound>0;
		chkSound = new Checkbox("Sound", isSound);
		chkSound.setBackground(Color.YELLOW);
		add(chkSound);
		chkSound.addItemListener(this);
	}
	
	
	/**
	 * Tells callers whether run has finished loading.
	 */
	public boolean getReady(){
		return isLoaded;
	}
	
	/**
	 * Restarts the music for the current phase: round music during a round, the idle track when
	 * idle, and nothing during the countdown or after game over.
	 */
	public void replayMidi(){
		if(!isBGM||!isAppRunning)
			return;
		if(isGameBegun){
			MidiEngine.play(1);
		} else if(!isBeginning && !isGameOver){
			MidiEngine.play(0);
		}
	}
	
	public void focus(){
	}
	
	/**
	 * Stores the settings as one comma-terminated line of key=value pairs. getCookie ignores the
	 * keys and reads the values by position, so the field order here and in the reader must stay
	 * the same. Write errors are printed, and the settings are then not saved.
	 */
	void setCookie(){
		FileWriter filewriter;
		BufferedWriter bw;
		try{
			filewriter=new FileWriter("info.txt");
			bw=new BufferedWriter(filewriter);
			String temp = "width=" + Integer.toString(userPanelWIDTH) + ",";
			temp += "height=" + Integer.toString(userPanelHEIGHT) + ",";
			temp += "bgm=" + Integer.toString(c_BGM) + ",";
			temp += "sound=" + Integer.toString(c_Sound) + ",";
			temp += "gravity=" + Double.toString(gravity) + ",";
			temp += "expratio=" + Double.toString(expRatio) + ",";
			temp += "fixedpoint=" + Integer.toString(c_FixedPoint) + ",";
			temp += "left=" + Integer.toString(basketLeft) + ",";
			temp += "top=" + Integer.toString(basketTop) + ",";
			bw.write(temp);
			bw.close();
		}catch(IOException e){
			e.printStackTrace();
		}
		this.requestFocusInWindow();
	}
	
	
	/**
	 * Reads the settings line written by setCookie, taking each value as the text between the next
	 * '=' and the following ','. A missing file or a bad value stops parsing; fields already read
	 * are kept and the rest keep their defaults. The range checks afterwards replace anything
	 * unusable.
	 */
	private void getCookie(){
		expRatio = 0.6;
		basketLeft = 600;
		basketTop = 50;
		FileReader filereader;
		BufferedReader br = null;
		String s;
		try{
			filereader=new FileReader("info.txt");
			br=new BufferedReader(filereader);
			// Every line overwrites the same fields, so when the file has several lines the last
			// one wins.
			while((s= br.readLine()) != null){
				int begin = s.indexOf("=") + 1;
				int terminate = s.indexOf(",", begin);
				userPanelWIDTH = Integer.parseInt(s.substring(begin, terminate));
				begin = s.indexOf("=", terminate) + 1;
				terminate = s.indexOf(",", begin);
				userPanelHEIGHT = Integer.parseInt(s.substring(begin, terminate));
				begin = s.indexOf("=", terminate) + 1;
				terminate = s.indexOf(",", begin);
				c_BGM = Integer.parseInt(s.substring(begin, terminate));
				begin = s.indexOf("=", terminate) + 1;
				terminate = s.indexOf(",", begin);
				c_Sound = Integer.parseInt(s.substring(begin, terminate));
				begin = s.indexOf("=", terminate) + 1;
				terminate = s.indexOf(",", begin);
				gravity = Double.parseDouble(s.substring(begin, terminate));
				begin = s.indexOf("=", terminate) + 1;
				terminate = s.indexOf(",", begin);
				expRatio = Double.parseDouble(s.substring(begin, terminate));
				begin = s.indexOf("=", terminate) + 1;
				terminate = s.indexOf(",", begin);
				c_FixedPoint = Integer.parseInt(s.substring(begin, terminate));
				begin = s.indexOf("=", terminate) + 1;
				terminate = s.indexOf(",", begin);
				basketLeft = Integer.parseInt(s.substring(begin, terminate));
				begin = s.indexOf("=", terminate) + 1;
				terminate = s.indexOf(",", begin);
				basketTop = Integer.parseInt(s.substring(begin, terminate));
			}
		} catch (NullPointerException npe){
			npe.printStackTrace();
		} catch(NoClassDefFoundError ncdfe){
			ncdfe.printStackTrace();
		} catch(NumberFormatException nfe){
			nfe.printStackTrace();
		} catch(Exception e){
			e.printStackTrace();
		} finally {
			try{ if(br != null) br.close(); }catch(IOException e){ e.printStackTrace(); }
		}
		// Out-of-range values fall back to defaults. A missing file, for example, leaves the width
		// at 0, which becomes the full screen width, and the height at 0, which becomes half the
		// screen height.
		if(expRatio<0.5 || expRatio>1.0 )
			expRatio = 0.6;
		if(gravity < MinG || gravity>MaxG)
			gravity = 9.8;
		if(userPanelWIDTH <500 ||userPanelWIDTH >PanelWIDTH)
			userPanelWIDTH = PanelWIDTH;
		if(userPanelHEIGHT <400 || userPanelHEIGHT>PanelHEIGHT)
			userPanelHEIGHT = PanelHEIGHT/2;
		// Stage size is the panel less the side panel, and the current and pending values start
		// out equal.
		stageW = stageWValue = userPanelWIDTH -stageLeft;
		stageH = stageHValue = userPanelHEIGHT;
		this.requestFocusInWindow();
	}

	/**
	 * Makes the working sprite lists match expRatio, either by copying them from the cache or by
	 * loading, scaling and extracting every image and caching the result. It then re-arranges the
	 * basket for the new ballR and places the ball. With isLoadTime the ball starts at the
	 * top-left; otherwise it is set on the floor inside the walls.
	 */
	private void expandImage(boolean isLoadTime) {
		expRatioPre = expRatio;
		ballR = (int)(50. * expRatio);
		// For expRatio 0.6 this is round(60-50) = 10.
		int exIndex = (int)Math.round(expRatio * 100. - 50.);
		if(isExp[exIndex]){
			// Cached scale: the lists are copied into fresh arrays so the working lists never
			// share storage with the cache.
			for(int i=0; i<ballDivs; i++){
				int j = expBallPixs[exIndex][i];
				pixBallX[i] = new int[j];
				pixBallY[i] = new int[j];
				pixBall[i] = new int[j];
				System.arraycopy(expPixBallX[exIndex][i], 0, pixBallX[i], 0, j);
				System.arraycopy(expPixBallY[exIndex][i], 0, pixBallY[i], 0, j);
				System.arraycopy(expPixBall[exIndex][i], 0, pixBall[i], 0, j);
			}
			for(int i=0; i<octDivs; i++){
				int j = expOctPixs[exIndex][i];
				pixOctX[i] = new int[j];
				pixOctY[i] = new int[j];
				pixOct[i] = new int[j];
				System.arraycopy(expPixOctX[exIndex][i], 0, pixOctX[i], 0, j);
				System.arraycopy(expPixOctY[exIndex][i], 0, pixOctY[i], 0, j);
				System.arraycopy(expPixOct[exIndex][i], 0, pixOct[i], 0, j);
			}
			int j = expBasketPixs[exIndex];
			pixBasketX = new int[j];
			pixBasketY = new int[j];
			pixBasket = new int[j];
			System.arraycopy(expPixBasketX[exIndex], 0, pixBasketX, 0, j);
			System.arraycopy(expPixBasketY[exIndex], 0, pixBasketY, 0, j);
			System.arraycopy(expPixBasket[exIndex], 0, pixBasket, 0, j);
			for(int i=0; i<nets; i++){
				j = expNetFPixs[i][exIndex];
				pixNetFX[i] = new int[j];
				pixNetFY[i] = new int[j];
				pixNetF[i] = new int[j];
				System.arraycopy(expPixNetFX[i][exIndex], 0, pixNetFX[i], 0, j);
				System.arraycopy(expPixNetFY[i][exIndex], 0, pixNetFY[i], 0, j);
				System.arraycopy(expPixNetF[i][exIndex], 0, pixNetF[i], 0, j);
				j = expNetBPixs[i][exIndex];
				pixNetBX[i] = new int[j];
				pixNetBY[i] = new int[j];
				pixNetB[i] = new int[j];
				System.arraycopy(expPixNetBX[i][exIndex], 0, pixNetBX[i], 0, j);
				System.arraycopy(expPixNetBY[i][exIndex], 0, pixNetBY[i], 0, j);
				System.arraycopy(expPixNetB[i][exIndex], 0, pixNetB[i], 0, j);
			}
		} else {
			// The slot is marked before it is built; the branch below fills every cache array for
			// this slot.
			isExp[exIndex] = true;
			{
				Image objImage = Toolkit.getDefaultToolkit().getImage(getClass().getResource("images/ball.gif"));
				MediaTracker mt = new MediaTracker(this);
				mt.addImage(objImage, 1);
				try {mt.waitForAll();}
				catch(InterruptedException e){}

				// Width is scaled by expRatio, and a height of -1 keeps the aspect ratio. The
				// tracker waits for the scaled image before its pixels are read.
				objImage = objImage.getScaledInstance((int)(objImage.getWidth(this) * expRatio), -1, Image.SCALE_SMOOTH);
				mt = new MediaTracker(this);
				mt.addImage(objImage, 1);
				try {mt.waitForAll();}
				catch(InterruptedException e){}

				int objPixs[] = getPixels(objImage);
				// Dropping the alpha byte leaves bare RGB. Any pixel whose RGB is 0 is treated as
				// transparent and left out of the lists.
				for(int i=0; i<objPixs.length; i++)
					objPixs[i] &= 0xffffff;
				int width = objImage.getWidth(this);
				int height = objImage.getHeight(this);
				int halfW = width /2;
				int halfH = height /2;
				int pix[] = new int[width*height];
				int imgX[] = new int[width*height];
				int imgY[] = new int[width*height];

				// pre-rotate the ball into ballDivs frames
				for(int ang = 0; ang < ballDivs; ang++) {
					int j = 0;
					// Each frame rotates the image by ang*10 degrees using inverse mapping: every
					// destination pixel (x,y), measured from the centre, samples the source point
					// rotated by -rad, so the result has no holes. Frame 9 is a 90-degree turn.
					double rad = 2. * pi / ballDivs * ang;
					{
						double cos = Math.cos(- rad), sin = Math.sin(- rad);
						for(int y=-halfH; y<halfH; y++) {
							double ySin = y * sin, yCos = y * cos;
							for(int x=-halfW; x<halfW; x++) {
								int newX = (int)(x * cos - (ySin));
								int newY = (int)(x * sin + yCos);
								// A source point that falls outside the image leaves that
								// destination pixel empty.
								if (newX < -halfW || newX >= halfW || newY < -halfH || newY >= halfH)
									continue;
								int rgb = objPixs[(newY + halfH) * width + newX + halfW];
								if (rgb != 0){
									pix[j] = rgb;
									imgX[j] = x;
									imgY[j++] = y;
								}
							}
						}
					}
					// Frame offsets are relative to the image centre, so drawObj can place them
					// around ballCX and ballCY.
					pixBallX[ang] = new int[j];
					pixBallY[ang] = new int[j];
					pixBall[ang] = new int[j];
					System.arraycopy(imgX, 0, pixBallX[ang], 0, j);
					System.arraycopy(imgY, 0, pixBallY[ang], 0, j);
					System.arraycopy(pix, 0, pixBall[ang], 0, j);
					expBallPixs[exIndex][ang] = j;
					expPixBallX[exIndex][ang] = new int[j];
					expPixBallY[exIndex][ang] = new int[j];
					expPixBall[exIndex][ang] = new int[j];
					System.arraycopy(imgX, 0, expPixBallX[exIndex][ang], 0, j);
					System.arraycopy(imgY, 0, expPixBallY[exIndex][ang], 0, j);
					System.arraycopy(pix, 0, expPixBall[exIndex][ang], 0, j);
				}
			}
			// Octopus frames come from separate files and are scaled but not rotated, with offsets
			// from their centre like the ball's.
			for(int index = 0; index < octDivs; index ++){
				Image objImage = Toolkit.getDefaultToolkit().getImage(getClass().getResource("images/octopus" + index + ".gif"));
				MediaTracker mt = new MediaTracker(this);
				mt.addImage(objImage, 1);
				try {mt.waitForAll();}
				catch(InterruptedException e){}

				objImage = objImage.getScaledInstance((int)(objImage.getWidth(this) * expRatio), -1, Image.SCALE_FAST);
				mt = new MediaTracker(this);
				mt.addImage(objImage, 1);
				try {mt.waitForAll();}
				catch(InterruptedException e){}

				int objPixs[] = getPixels(objImage);
				for(int i=0; i<objPixs.length; i++)
					objPixs[i] &= 0xffffff;
				int width = objImage.getWidth(this);

				int height = objImage.getHeight(this);

				int pix2[] = new int[width*height];
				int imgX2[] = new int[width*height];
				int imgY2[] = new int[width*height];

				int j = 0;
				for(int y=-height/2; y<height/2; y++)
					for(int x=-width/2; x<width/2; x++){
						int rgb = objPixs[(y + height/2)*width + x + width/2];
						if(rgb != 0){
							pix2[j] = rgb;
							imgX2[j] = x;
							imgY2[j++] = y;
						}
					}
				pixOctX[index] = new int[j];
				pixOctY[index] = new int[j];
				pixOct[index] = new int[j];
				System.arraycopy(imgX2, 0, pixOctX[index], 0, j);
				System.arraycopy(imgY2, 0, pixOctY[index], 0, j);
				System.arraycopy(pix2, 0, pixOct[index], 0, j);
				expOctPixs[exIndex][index] = j;
				expPixOctX[exIndex][index] = new int[j];
				expPixOctY[exIndex][index] = new int[j];
				expPixOct[exIndex][index] = new int[j];
				System.arraycopy(imgX2, 0, expPixOctX[exIndex][index], 0, j);
				System.arraycopy(imgY2, 0, expPixOctY[exIndex][index], 0, j);
				System.arraycopy(pix2, 0, expPixOct[exIndex][index], 0, j);
			}
			{
				// The basket keeps offsets from its top-left corner, matching drawObj being given
				// basketLeft and basketTop.
				Image objImage = Toolkit.getDefaultToolkit().getImage(getClass().getResource("images/basket.gif"));
				MediaTracker mt = new MediaTracker(this);
				mt.addImage(objImage, 1);
				try {mt.waitForAll();}
				catch(InterruptedException e){}

				objImage = objImage.getScaledInstance((int)(objImage.getWidth(this) * expRatio), -1, Image.SCALE_FAST);
				mt = new MediaTracker(this);
				mt.addImage(objImage, 1);
				try {mt.waitForAll();}
				catch(InterruptedException e){}

				int objPixs[] = getPixels(objImage);
				for(int i=0; i<objPixs.length; i++)
					objPixs[i] &= 0xffffff;
				int width = objImage.getWidth(this);

				int height = objImage.getHeight(this);

				int pix[] = new int[width*height];
				int imgX[] = new int[width*height];
				int imgY[] = new int[width*height];

				{
					int j = 0;
					for(int y=0; y<height; y++)
						for(int x=0; x<width; x++){
							int rgb = objPixs[y * width + x];
							if(rgb != 0){
								pix[j] = rgb;
								imgX[j] = x;
								imgY[j++] = y;
							}
						}
					pixBasketX = new int[j];
					pixBasketY = new int[j];
					pixBasket = new int[j];
					System.arraycopy(imgX, 0, pixBasketX, 0, j);
					System.arraycopy(imgY, 0, pixBasketY, 0, j);
					System.arraycopy(pix, 0, pixBasket, 0, j);
					expBasketPixs[exIndex] = j;
				}
				// The cache copy is taken from the working lists just filled, whose length equals
				// expBasketPixs for this slot.
				expPixBasketX[exIndex] = new int[pixBasketX.length];
				expPixBasketY[exIndex] = new int[pixBasketX.length];
				expPixBasket[exIndex] = new int[pixBasketX.length];
				System.arraycopy(pixBasketX, 0, expPixBasketX[exIndex], 0, pixBasketX.length);
				System.arraycopy(pixBasketY, 0, expPixBasketY[exIndex], 0, pixBasketX.length);
				System.arraycopy(pixBasket, 0, expPixBasket[exIndex], 0, pixBasketX.length);
			}
			{
				Image objImage = Toolkit.getDefaultToolkit().getImage(getClass().getResource("images/netf.gif"));
				MediaTracker mt = new MediaTracker(this);
				mt.addImage(objImage, 1);
				try {mt.waitForAll();}
				catch(InterruptedException e){}

				int fW = (int)(objImage.getWidth(this) * expRatio);
				int fH = (int)(objImage.getHeight(this) * expRatio);
				// Vertical stretch for each net frame: about 0.8, 0.86, 1.0, 1.07 and 1.1 of the
				// scaled height, so stepping netTurn through 0..4 makes the net stretch and
				// shrink.
				double expSin[] = 
					{1. + .2 * Math.sin(-1./2. * pi),
					1. + .2* Math.sin(-1./4. * pi),
					1.,
					1. + .1 * Math.sin(1./4. * pi),
					1. + .1 * Math.sin(1./2. * pi)};

				for(int i=0; i < nets; i++){
					Image iNetF = objImage.getScaledInstance(fW, (int)(fH * expSin[i]), Image.SCALE_FAST);
					MediaTracker mta = new MediaTracker(this);
					mta.addImage(iNetF, 1);
					try {mta.waitForAll();}
					catch(InterruptedException e){}

					int w, h, iPixs[] = getPixels(iNetF);
					for(int j=0; j<iPixs.length; j++)
						iPixs[j] &= 0xffffff;
					w = iNetF.getWidth(this);
					h = iNetF.getHeight(this);
					int pix[] = new int[w*h];
					int imgX[] = new int[w*h];
					int imgY[] = new int[w*h];

					{
						int j = 0;
						for(int y=0; y<h; y++)
							for(int x=0; x<w; x++){
								int rgb = iPixs[y * w + x];
								if(rgb != 0){
									pix[j] = rgb;
									imgX[j] = x;
									imgY[j++] = y;
								}
							}
						pixNetFX[i] = new int[j];
						pixNetFY[i] = new int[j];
						pixNetF[i] = new int[j];
						System.arraycopy(imgX, 0, pixNetFX[i], 0, j);
						System.arraycopy(imgY, 0, pixNetFY[i], 0, j);
						System.arraycopy(pix, 0, pixNetF[i], 0, j);
						expNetFPixs[i][exIndex] = j;
						expPixNetFX[i][exIndex] = new int[j];
						expPixNetFY[i][exIndex] = new int[j];
						expPixNetF[i][exIndex] = new int[j];
						System.arraycopy(imgX, 0, expPixNetFX[i][exIndex], 0, j);
						System.arraycopy(imgY, 0, expPixNetFY[i][exIndex], 0, j);
						System.arraycopy(pix, 0, expPixNetF[i][exIndex], 0, j);
					}
				}
			}
			{
				// The back of the net is built the same way as the front, so both layers stretch
				// in step.
				Image objImage = Toolkit.getDefaultToolkit().getImage(getClass().getResource("images/netb.gif"));
				MediaTracker mt = new MediaTracker(this);
				mt.addImage(objImage, 1);
				try {mt.waitForAll();}
				catch(InterruptedException e){}

				int fW = (int)(objImage.getWidth(this) * expRatio);
				int fH = (int)(objImage.getHeight(this) * expRatio);
				double expSin[] = 
					{1. + .2 * Math.sin(-1./2. * pi),
					1. + .2* Math.sin(-1./4. * pi),
					1.,
					1. + .1 * Math.sin(1./4. * pi),
					1. + .1 * Math.sin(1./2. * pi)};

				for(int i=0; i < nets; i++){
					Image iNetB = objImage.getScaledInstance(fW, (int)(fH * expSin[i]), Image.SCALE_FAST);
					MediaTracker mta = new MediaTracker(this);
					mta.addImage(iNetB, 1);
					try {mta.waitForAll();}
					catch(InterruptedException e){}

					int w, h, iPixs[] = getPixels(iNetB);
					for(int j=0; j<iPixs.length; j++)
						iPixs[j] &= 0xffffff;
					w = iNetB.getWidth(this);
					h = iNetB.getHeight(this);
					int pix[] = new int[w*h];
					int imgX[] = new int[w*h];
					int imgY[] = new int[w*h];

					{
						int j = 0;
						for(int y=0; y<h; y++)
							for(int x=0; x<w; x++){
								int rgb = iPixs[y * w + x];
								if(rgb != 0){
									pix[j] = rgb;
									imgX[j] = x;
									imgY[j++] = y;
								}
							}
						pixNetBX[i] = new int[j];
						pixNetBY[i] = new int[j];
						pixNetB[i] = new int[j];
						System.arraycopy(imgX, 0, pixNetBX[i], 0, j);
						System.arraycopy(imgY, 0, pixNetBY[i], 0, j);
						System.arraycopy(pix, 0, pixNetB[i], 0, j);
						expNetBPixs[i][exIndex] = j;
						expPixNetBX[i][exIndex] = new int[j];
						expPixNetBY[i][exIndex] = new int[j];
						expPixNetB[i][exIndex] = new int[j];
						System.arraycopy(imgX, 0, expPixNetBX[i][exIndex], 0, j);
						System.arraycopy(imgY, 0, expPixNetBY[i][exIndex], 0, j);
						System.arraycopy(pix, 0, expPixNetB[i][exIndex], 0, j);
					}
				}
			}
		}
		// The basket's geometry depends on expRatio, so the goal points and board are rebuilt for
		// the new scale; this call also resets the round statistics.
		stageArrange();

		// Backboard rectangle in stage coordinates, spanning 190 to 210 by 0 to 187 sprite pixels
		// at full scale. mousePressed tests it to start moving the basket.
		int[] 	x = { basketLeft+(int)(190*expRatio), basketLeft+(int)(210*expRatio),
								basketLeft+(int)(210*expRatio), basketLeft+(int)(190*expRatio) };
		int[] y = { basketTop, basketTop,
								basketTop+(int)(187*expRatio), basketTop+(int)(187*expRatio) };
		polyBasket = new Polygon(x, y, 4);

		if(isLoadTime){
			ballCX = ballR;
			ballCY = 0;
		} else {
			if(ballCX < ballR ){
				ballCX = ballR;
			} else if(ballCX > stageW -ballR){
				ballCX = stageW -ballR;
			}
			ballCY = stageH -ballR;
		}
	}

	/**
	 * Loads everything, then loops once per frame. Each frame it clears to the background, applies
	 * scale keys and resets, and steps the ball unless counting down. It then draws the net back,
	 * the ball or octopus, the basket and the net front, adds overlays, publishes the pixels,
	 * waits, redraws the text panels and requests a repaint. changePanelSize must run first
	 * because it allocates pixAll, pixBack and the image source.
	 */
	public void run() {
		changePanelSize(true);
		
		// These images are grabbed at fixed sizes, so the files must match the dimension
		// constants.
		pixGameBoro = getPixels(
				Toolkit.getDefaultToolkit().getImage(getClass().getResource("images/borogame.gif")),
				imgGBW, imgGBH
				);
		pixGInfo0 = getPixels(
				Toolkit.getDefaultToolkit().getImage(getClass().getResource("images/ginfo0.gif")),
				gInfo0W, gInfo0H
				);
		pixGInfo1 = getPixels(
				Toolkit.getDefaultToolkit().getImage(getClass().getResource("images/ginfo1.gif")),
				gInfo1W, gInfo1H
				);
		pixStart = getPixels(
				Toolkit.getDefaultToolkit().getImage(getClass().getResource("images/start.gif")),
				startW, startH
				);
		pixGameOver = getPixels(
				Toolkit.getDefaultToolkit().getImage(getClass().getResource("images/gameover.gif")),
				overW, overH
				);
		for(int i=0 ; i< 4 ; i++){
			Image iGo = Toolkit.getDefaultToolkit().getImage(getClass().getResource("images/go"+i+".gif"));
			pixGo[i] = getPixels(iGo, goW[i], goH[i]);
		}
		expandImage(true);
		gsBar.setValue((int)(gravity*10));
		sBar.setValue((int)(expRatio*100));
		this.setFocusable(true);
		int nowFrame=0;
		double framePos = 0.;
		DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.JAPANESE);
		DateFormat df2 = DateFormat.getTimeInstance(DateFormat.MEDIUM, Locale.JAPANESE);
		// The side-panel images are created once here and redrawn every frame; each keeps a
		// 1-pixel border outside the area it clears.
		iDate = createImage(dateW, dateH);
		gDate = iDate.getGraphics();
		gDate.drawRect(0, 0, dateW -1, dateH -1);
		gDate.setFont(new Font("Dialog", Font.PLAIN, 11));
		iOp = createImage(opW, opH);
		gOp = iOp.getGraphics();
		gOp.drawRect(0, 0, opW -1, opH -1);
		iDrag = createImage(dragW, dragH);
		gDrag = iDrag.getGraphics();
		gDrag.drawRect(0, 0, dragW -1, dragH -1);
		Font serifF = new Font("Serif", Font.BOLD, 14);
		FontMetrics fm = getFontMetrics(serifF);
		gOp.setFont(serifF);
		gDrag.setFont(serifF);
		System.gc();
		m_lastTime = System.currentTimeMillis();
		// From here on, paintComponent draws the real images instead of the loading message.
		isLoaded = true;
		int tmp;
		String tmpStr;
		// The start button sits 46 pixels plus a ball diameter above the stage bottom. For stageH
		// 400 and ballR 30 its top is at 294, with the info rows at 268 and 244.
		startTop = stageH -46 -ballR*2;
		gi1Y = startTop - 26;
		gi0Y = gi1Y - 24;
		int giY = 0;
		// The 80-px start image is centred on giCX, so startLeft lies 40 px to its left.
		giCX = stageW - 53;
		startLeft = giCX - 40;
		// The start button polygon is in panel coordinates, with stageLeft added, because
		// mouseClicked tests raw event positions.
		int[]  x = { stageLeft+startLeft, stageLeft+startLeft+startW,
				stageLeft+startLeft+startW, stageLeft+startLeft };
		int[] y = { stageTop+startTop, stageTop+startTop,
				stageTop+startTop+startH, stageTop+startTop+startH };
		polyBtnStart = new Polygon(x, y, 4);
		// The ball begins in the air at the top-left, moving right at 20 pixels per frame with no
		// spin.
		ballVX = 10. *2;
		ballVY0 = 0;
		ballSpin = 0;
		ballSV = 0;
		ballTime = 0;
		ballMoving = true;

		this.requestFocusInWindow();
		isAppRunning = true;
		Thread trun = Thread.currentThread();
		// The loop ends once thread no longer refers to the running thread.
		while(trun == thread) {
			// Each frame starts from a fresh copy of the background, since sprites and the
			// additive drag line are written straight into pixAll.
			try{System.arraycopy(pixBack, 0, pixAll, 0, pixAll.length);
			} catch(ArrayIndexOutOfBoundsException e){
				e.printStackTrace();
			}

			
			// Holding Shift with an arrow key changes the scale by 0.1 on every frame the keys
			// stay down, clamped to 0.5..1.0. The rebuild, slider update and save happen only when
			// the value actually changed.
			if(isKeyShift){
				if(isKeyLeft){
					expRatio -= 0.1;
					if(expRatio < 0.5)
						expRatio = 0.5;
					if(expRatio != expRatioPre){
						expandImage(false);
						sBar.setValue((int)(expRatio*100));
						setCookie();
					}
				} else if(isKeyRight){
					expRatio += 0.1;
					if(expRatio > 1.0)
						expRatio = 1.0;
					if(expRatio != expRatioPre){
						expandImage(false);
						sBar.setValue((int)(expRatio*100));
						setCookie();
					}
				}
			}


			// Resets requested by the button, the R key or the game-over timeout are carried out
			// here, on the loop thread.
			if(isResetClicked){
				stageArrange();
				isResetClicked = false;
			}

			
			// There is no motion during the countdown; the ball stays where the start handler put
			// it.
			if(!isBeginning){
				if(ballSetting){
					// framePos is the fractional frame index, wrapped into 0..ballDivs. One unit of
					// ballSpin is one 10-degree frame per step.
					framePos += ballSpin;
					if(framePos >= ballDivs)
						framePos -= ballDivs;
					if(framePos < 0)
						framePos += ballDivs;
					nowFrame = (int)framePos;
					// Rolling back has no gravity, so only x changes. Reaching the left wall ends
					// the roll and adds the elapsed rolling time to timeDeduction, so that time is
					// not counted against the round.
					ballCX += ballVX;
					if(ballCX < ballR){
						ballCX = ballR;
						timeBMStop = System.currentTimeMillis();
						if(timeBMStop > timeBMStart)
							timeDeduction += timeBMStop - timeBMStart;
						ballMoving = false;
						ballSetting = false;
					}
				} else {
					// While the button is held on the ball and the pointer has moved, tmpSpin
					// grows by 0.2 per frame. The spin is tmpSpin scaled by fulcrum/ballR, so a
					// drag through the centre gives none. Example: after 20 frames tmpSpin is 4,
					// and with fulcrum 15 and ballR 30 the spin is 2.
					if(isIncSpin){
						if(deltaX != 0 || deltaY != 0){
							tmpSpin += 0.2;
							ballSpin = tmpSpin * fulcrum / ballR;
							if(ballSpin > maxSpin)
								ballSpin = maxSpin;
							if(tmpSpin > maxSpin * 1.6)
								tmpSpin = maxSpin * 1.6;
						}
					}
					if(ballMoving){
						// Inside the net, horizontal motion is cut tenfold every frame and the arc
						// restarts from a tenth of the current vertical speed. Spin also decays
						// unless the ball came through as a goal.
						if(isNetIn){
							ballVX /= 10.;
							ballVY0 = ballVY /10.;
							ballTime = 0;
							if(!isGoal){
								ballSpin *= 0.8;
								ballSV = 2. * pi * ballSpin * ballR / ballDivs;
							}
						}
						// The octopus has only 20 frames, so framePos wraps on octDivs here. framePos is
						// shared with the ball frames, hence the nowFrame check before the octopus
						// is drawn.
						if(isOctopus){
							framePos += ballSpin;
							if(framePos >= octDivs)
								framePos -= octDivs;
							if(framePos < 0)
								framePos += octDivs;
							nowFrame = (int)framePos;
						} else {
							framePos += ballSpin;
							if(framePos >= ballDivs)
								framePos -= ballDivs;
							if(framePos < 0)
								framePos += ballDivs;
							nowFrame = (int)framePos;
						}
						// Example with gravity 9.8 and expRatio 0.6: ballTime rises by 0.6 per
						// frame, so ballVY grows by about 5.88 pixels per frame on each frame.
						ballTime += TimeDelta * expRatio;
						ballVY = ballVY0 + gravity *ballTime;
						// The previous position is saved before the move so every collision check
						// can test the whole segment travelled this frame.
						preBCX = ballCX;
						preBCY = ballCY;
						ballCX += ballVX;
						ballCY += ballVY;
						// ballVel is the length of this frame's step; the ring and corner checks
						// divide by its square.
						ballVel = distancePP(ballVX, ballVY);
						checkHit();
						// The net sound plays only on the frame the ball enters the net, and never
						// for a goal.
						boolean wasNetIn = isNetIn;
						isNetIn = chNet();
						if(	isSound && !wasNetIn && !isGoal && isNetIn)
						{
							ball_net.play();
						}
					}
				}
			}
			// After a goal, while the octopus is above a point one radius below the net bottom,
			// the net swings as netTurn steps up to 4 and back down to 0. The counter is advanced
			// here and again for the front net, and each layer moves on its own multiple: the back
			// on every third count, the front on every second.
			if(isOctopus && ballCY < netBY + ballR){
				netTurnCount++;
				if(netTurnCount > 100)
					netTurnCount = 0;
				if(netTurnCount % 3 == 0){
					netTurn += netTurnDir;
					if(netTurn > 3)
						netTurnDir = -1;
					else if(netTurn < 1)
						netTurnDir = 1;
				}
				// Once the centre is below the net bottom, the shortest frame is drawn.
				if(ballCY > netBY){
					drawObj(pixNetBX[0], pixNetBY[0], pixNetB[0],
						netTLX, netTY);
				} else {
					drawObj(pixNetBX[netTurn], pixNetBY[netTurn], pixNetB[netTurn],
						netTLX, netTY);
				}
			} else {
				// Otherwise the unstretched frame 2 is shown.
				drawObj(pixNetBX[2], pixNetBY[2], pixNetB[2],
					netTLX, netTY);
			}
			if(isOctopus){
				if(nowFrame >= octDivs)
					nowFrame = 0;
				drawObj(pixOctX[nowFrame], pixOctY[nowFrame], pixOct[nowFrame],
					(int)ballCX, (int)ballCY);
			} else {
				drawObj(pixBallX[nowFrame], pixBallY[nowFrame], pixBall[nowFrame],
					(int)ballCX, (int)ballCY);
			}
			// The drawing order is back net, ball, basket, front net, so the ball appears to pass
			// inside the net.
			drawObj(pixBasketX, pixBasketY, pixBasket,
				basketLeft, basketTop);

			if(isOctopus && ballCY < netBY + ballR){
				netTurnCount++;
				if(netTurnCount > 100)
					netTurnCount = 0;
				if(netTurnCount % 2 == 0){
					netTurn += netTurnDir;
					if(netTurn > 3)
						netTurnDir = -1;
					else if(netTurn < 1)
						netTurnDir = 1;
				}
				if(ballCY > netBY){
					drawObj(pixNetFX[0], pixNetFY[0], pixNetF[0],
						netTLX, netTY);
				} else {
					drawObj(pixNetFX[netTurn], pixNetFY[netTurn], pixNetF[netTurn],
						netTLX, netTY);
				}
			} else {
				drawObj(pixNetFX[2], pixNetFY[2], pixNetF[2],
					netTLX, netTY);
			}
			if(DragStart) {
				// Draws a full-strength white line from the drag start to the pointer; drawLine
				// fades it toward the top of the stage.
				drawLine(StX, StY, mouseX, mouseY, 0xffffff, 1.0);
			}

			// These overlays are shown whenever no timed round is running.
			if(!isGameBegun){
				drawInfo(pixGameBoro,
					stageW/2, 80, imgGBW, imgGBH);
				if(isBeginning){
					// The countdown ticks once a second. When it reaches 0 it starts the round,
					// clears the score and deductions, and starts the clock. The image for the
					// current countdown value is drawn every frame.
					if(System.currentTimeMillis() - timeCount > 1000){
						timeCount = System.currentTimeMillis();
						// countDown never goes below 0, so the round is started only once.
						if(--countDown < 0)
							countDown = 0;
						if(countDown == 0){
							if(isSound)
								game_start.play();
							if(isBGM)
								MidiEngine.play(1);
							isGameBegun = true;
							isTimeCaution = false;
							isBeginning = false;
							scoreTotal = 0;
							begunTime = timeBMStop = timeBMStart = System.currentTimeMillis();
							timeDeduction = 0;
						}
					}
					tmp = countDown;
					if(pixGo[tmp] != null){
						drawInfo(pixGo[tmp],
							stageW/2, stageH - goH[tmp], goW[tmp], goH[tmp]);
					}
				}
				else {
					drawInfo(pixGInfo0, giCX, gi0Y, gInfo0W, gInfo0H);
					drawInfo(pixGInfo1, giCX, gi1Y, gInfo1W, gInfo1H);
					drawInfo(pixStart, giCX, startTop+11, startW, startH);
					if(isGameOver){
						// The game-over image slides down 8 pixels a frame until it reaches
						// mid-stage. Ten seconds after the round ended, a reset is requested.
						if(giY < (stageH/2))
							giY += 8;
						else {
							giY = stageH/2;
							if(!isRegist){
								isRegist = true;
								this.requestFocusInWindow();
							}
						}
						drawInfo(pixGameOver, stageW/2, giY, overW, overH);
						if(System.currentTimeMillis() - timeCount > 10000){
							isResetClicked = true;
						}
					}
				}
			}
			// newPixels tells the image built on pixAll that the buffer has changed; the repaint
			// at the end of the loop shows it.
			source.newPixels();
			// The text panels below are redrawn after the wait, so the same repaint that shows
			// this frame also shows them.
			sleepThread();
			Date d = new Date();
			gDate.clearRect(1, 1, dateW -2, dateH -2);
			gDate.drawString(df.format(d), 0, 10);
			gDate.drawString(df2.format(d), 10, 22);
			gOp.clearRect(1, 1, opW -2, opH -2);
			gOp.drawString("SCORE :", 12, 20);
			if(isGameBegun || isGameOver){
				tmpStr = Integer.toString(scoreTotal);
				// Numbers are right-aligned by drawing them at the right margin minus their
				// measured width.
				tmp = fm.stringWidth(tmpStr);
				gOp.drawString(tmpStr, opRX2-tmp, 20);
			}
			gOp.drawString("Shoot =", 21, 40);
			tmpStr = Integer.toString(numShoot);
			tmp = fm.stringWidth(tmpStr);
			gOp.drawString(tmpStr, opRX2-tmp-19, 40);
			gOp.drawString("Success =", 9, 58);
			tmpStr = Integer.toString(numSuccess);	tmp = fm.stringWidth(tmpStr);
			gOp.drawString(tmpStr, opRX2-tmp-19, 58);
			gOp.drawString("Rate =", 27, 76);
			tmpStr = percentGot + " %"; tmp = fm.stringWidth(tmpStr);
			gOp.drawString(tmpStr, opRX2-tmp, 76);
			if(isGameBegun){
				gOp.drawString("Time =", 25, 94);
				// The clock only advances while the ball is at rest and not wedged, and flight
				// time is removed through timeDeduction. Example: 30 s since the start with 12 s
				// of flight gives a timePassed of 18.
				if(!ballMoving && !ballCaught){

					timePassed = (System.currentTimeMillis() - begunTime - timeDeduction)/1000;
				}
				tmp = (int)(timeAllowed - timePassed);
				// Zero or less ends the round. With under 2 s left, the caution sound is armed on
				// the first frame and then repeats every 500 ms.
				if(tmp <= 0){
					if(isBGM)
						MidiEngine.stop();
					if(isSound)
						game_finish.play();
					tmp = 0;
					isGameOver = true;
					isGameBegun = false;
					timeCount = System.currentTimeMillis();
					giY = 0;
				} else if(tmp < 2){
					if(isSound){
						if(isTimeCaution){
							if(System.currentTimeMillis() - timeCaution > 500){
								timeCaution = System.currentTimeMillis();
								caution.play();
							}
						} else {
							isTimeCaution = true;
							timeCaution = System.currentTimeMillis();
						}
					}
				}
				tmpStr = tmp + " sec";
				tmp = fm.stringWidth(tmpStr);
				gOp.drawString(tmpStr, opRX2-tmp, 94);
			}
			// The drag readout shows the pending launch velocity with y flipped so that up is
			// positive, then its length and the spin.
			if(DragStart){
				gDrag.clearRect(1, 1, dragW -2, dragH -2);
				gDrag.drawString("VX =", 40, 18);
				tmpStr = Integer.toString(deltaX);
				tmp = fm.stringWidth(tmpStr);
				gDrag.drawString(tmpStr, dragRX2-tmp, 18);
				gDrag.drawString("VY =", 40, 36);
				tmpStr = Integer.toString(-deltaY);
				tmp = fm.stringWidth(tmpStr);
				gDrag.drawString(tmpStr, dragRX2-tmp, 36);
				gDrag.drawString("V =", 50, 54);
				tmpStr = Integer.toString((int)distancePP(deltaX, deltaY));
				tmp = fm.stringWidth(tmpStr);
				gDrag.drawString(tmpStr, dragRX2-tmp, 54);
				gDrag.drawString("Spin =", 33, 72);
				tmpStr = Integer.toString((int)ballSpin);
				tmp = fm.stringWidth(tmpStr);
				gDrag.drawString(tmpStr, dragRX2-tmp, 72);
			}else if(isStageArrange){
				gDrag.clearRect(1, 1, dragW -2, dragH -2);
				gDrag.drawString("Left =", 34, 18);
				tmpStr = Integer.toString(basketLeft);
				tmp = fm.stringWidth(tmpStr);
				gDrag.drawString(tmpStr, dragRX2-tmp, 18);
				gDrag.drawString("Top =", 38, 36);
				tmpStr = Integer.toString(basketTop);
				tmp = fm.stringWidth(tmpStr);
				gDrag.drawString(tmpStr, dragRX2-tmp, 36);
				gDrag.drawString("Distance =", 7, 54);
				tmpStr = Integer.toString(BBDistance);
				tmp = fm.stringWidth(tmpStr);
				gDrag.drawString(tmpStr, dragRX2-tmp, 54);

				gDrag.drawString("Time =", 29, 72);
				tmpStr = Long.toString(timeAllowed);
				tmp = fm.stringWidth(tmpStr);
				gDrag.drawString(tmpStr, dragRX2-tmp, 72);

			}
			repaint();
		}
	}
   
	/**
	 * After a goal or while the ball is in the net, only the rings, the stay underside, the floor
	 * and the walls are tried, so the ball drops through the net. Otherwise chGoal runs before the
	 * surfaces are checked.
	 */
	private void checkHit(){
		if(isGoal || isNetIn){
			if(chRing1()){
			} else if(chRing2()){
			} else if(chStayLower()){
			} else if(chFloor()){
			} else if(chWallLeft()){
			} else if(chWallRight()){
			} else { lastHit = 0; }
			return;
		}
		chGoal((int)preBCX, (int)preBCY, (int)ballCX, (int)ballCY);

		// Surfaces are tried in an order that depends on the direction of travel, and the first
		// hit ends this frame's checks. Reordering changes which surface wins when one step could
		// reach two. When nothing is hit, lastHit is cleared so every surface can be hit again.
		if(ballVX < 0){
			if(ballVY < 0){
				if(chBoardLower()){
				} else if(chBoardRight()){
				} else if(chBoardRT(2)){
				} else if(chBoardRB()){
				} else if(chBoardLB()){
				} else if(chStayLower()){
				} else if(chRing2()){
				} else if(chRing1()){
				} else if(chWallLeft()){
				} else { lastHit = 0; }
			} else {
				if(chBoardRight()){
				} else if(chBoardRT(1)){
				} else if(chBoardUpper()){
				} else if(chBoardLT(1)){
				} else if(chBoardRB()){
				} else if(chStayUpper()){
				} else if(chRing2()){
				} else if(chRing1()){
				} else if(chFloor()){
				} else if(chWallLeft()){
				} else { lastHit = 0; }
			}
		} else {
			if(ballVY < 0){
				if(chBoardLower()){
				} else if(chRing1()){
				} else if(chRing2()){
				} else if(chStayLower()){
				} else if(chBoardLeft()){
				} else if(chBoardLB()){
				} else if(chBoardLT(3)){
				} else if(chBoardRB()){
				} else if(chWallRight()){
				} else { lastHit = 0; }
			} else {
				if(chRing1()){
				} else if(chRing2()){
				} else if(chBoardLT(0)){
				} else if(chBoardLeft()){
				} else if(chBoardUpper()){
				} else if(chBoardRT(0)){
				} else if(chStayLower()){
				} else if(chBoardLB()){
				} else if(chStayUpper()){
				} else if(chFloor()){
				} else if(chWallRight()){
				} else { lastHit = 0; }
			}
		}
	}

	private boolean chRing1(){
		// lastHit holds the id of the surface hit last. Each check refuses its own id, so a ball
		// still touching after a bounce is not bounced again on the next frame. Ids: 1 and 2
		// rings, 3 and 4 top and underside of the stay, 5 floor, 6 and 7 right and left walls, 8
		// to 11 board left, right, top and bottom faces, 12 to 15 board corners LT, RT, LB, RB.
		if(lastHit == 1)
			return false;
		// The ring is a point, and the ball touches it when its centre comes within ballR+4 of it,
		// which is 34 for a radius of 30. The four tests reject a step that stays wholly to one
		// side of that box.
		int padding = ballR +4;
		if(preBCX < r1X -padding && ballCX < r1X -padding){return false;}
		if(preBCX > r1X +padding && ballCX > r1X +padding){return false;}
		if(preBCY < r1Y -padding && ballCY < r1Y -padding){return false;}
		if(preBCY > r1Y +padding && ballCY > r1Y +padding){return false;}

		if(ballVX == 0 && ballVY == 0)
			return false;

		// (ax, ay) is the foot of the perpendicular from the ring point to the line of travel. If
		// it lies between the start and end of this step, the closest approach is measured there;
		// otherwise the end position is used.
		double ax=(ballVX*ballVY*(r1Y-preBCY)+Math.pow(ballVX, 2)*r1X+Math.pow(ballVY, 2)*preBCX)/(ballVel*ballVel);
		double ay=(ballVX*ballVY*(r1X-preBCX)+Math.pow(ballVX, 2)*preBCY+Math.pow(ballVY, 2)*r1Y)/(ballVel*ballVel);
		double d;
		if((ax-preBCX)*(ax-ballCX)<0 && (ay-preBCY)*(ay-ballCY)<0)
			d=(distancePP(r1X-ax,r1Y-ay));
		else
			d=(distancePP(r1X-ballCX,r1Y-ballCY));

		if(d<=padding)
		{
			if(isSound ){
				// Slow contacts, such as a ball settling, make no sound.
				if(ballVel > gravity)
					ball_ring.play();
			}
			// Places the centre where the line of travel meets the circle of radius padding around
			// the ring, solving the quadratic for x and for y separately. The root is chosen by
			// the direction of travel, so it is the entry point on the side the ball came from.
			if(ballVX!=0)
			{
				double k=preBCY-r1Y-ballVY*preBCX/ballVX;
				double z=Math.pow(-r1X+ballVY*k/ballVX, 2)-(1+Math.pow(ballVY, 2)/Math.pow(ballVX, 2))*(Math.pow(k,2)+Math.pow(r1X,2)-Math.pow(padding, 2));
				if(ballVX > 0){
					ballCX=(r1X-ballVY*k/ballVX-Math.sqrt(z)) /(1+ Math.pow(ballVY,2)/Math.pow(ballVX,2));
				}
				else{
					ballCX=(r1X-ballVY*k/ballVX+Math.sqrt(z)) /(1+ Math.pow(ballVY,2)/Math.pow(ballVX,2));
				}	
			}
			if(ballVY!=0){
			double k=preBCX-r1X-ballVX*preBCY/ballVY;
			double z=Math.pow(-r1Y+ballVX*k/ballVY, 2)-(1+Math.pow(ballVX, 2)/Math.pow(ballVY, 2))*(Math.pow(k,2)+Math.pow(r1Y,2)-Math.pow(padding, 2));
			if(ballVY>0){
				ballCY=(r1Y-ballVX*k/ballVY-Math.sqrt(z)) /(1+ Math.pow(ballVX,2)/Math.pow(ballVY,2));
			}
			else{
				ballCY=(r1Y-ballVX*k/ballVY+Math.sqrt(z)) /(1+ Math.pow(ballVX,2)/Math.pow(ballVY,2));
			}	
			}
			// The ring point serves as the contact point for the bounce.
			spin_effect(r1X, r1Y);

			lastHit = 1;
			return true;
		}
		return false;
	}

	private boolean chRing2(){
		if(lastHit == 2)
			return false;
		int padding = ballR +4;
		// A step that starts within one radius of the board's left face, or beyond it, and above
		// the ring zone is not tested against this ring.
		if(preBCX > boardLX -ballR && preBCY < r2Y -padding)
			return false;
		if(preBCX < r2X -padding && ballCX < r2X -padding){return false;}
		if(preBCX > r2X +padding && ballCX > r2X +padding){return false;}
		if(preBCY < r2Y -padding && ballCY < r2Y -padding){return false;}
		if(preBCY > r2Y +padding && ballCY > r2Y +padding){return false;}

		if(ballVX == 0 && ballVY == 0)
			return false;
		double ax=(ballVX*ballVY*(r2Y-preBCY)+ballVX*ballVX*r2X+ballVY*ballVY*preBCX)/(ballVel*ballVel);
		double ay=(ballVX*ballVY*(r2X-preBCX)+ballVX*ballVX*preBCY+ballVY*ballVY*r2Y)/(ballVel*ballVel);
		double d;
		if((ax-preBCX)*(ax-ballCX)<0 && (ay-preBCY)*(ay-ballCY)<0)
			d=(distancePP(r2X-ax,r2Y-ay));
		else
			d=(distancePP(r2X-ballCX,r2Y-ballCY));

		if(d<=padding)
		{
			if(isSound ){
				if(ballVel > gravity)
					ball_ring.play();
			}
			if(ballVX!=0)
			{
				double k=preBCY-r2Y-ballVY*preBCX/ballVX;
				double z=Math.pow(-r2X+ballVY*k/ballVX, 2)-(1+Math.pow(ballVY, 2)/Math.pow(ballVX, 2))*(Math.pow(k,2)+Math.pow(r2X,2)-Math.pow(padding, 2));
				if(ballVX > 0){
					ballCX=(r2X-ballVY*k/ballVX-Math.sqrt(z)) /(1+ Math.pow(ballVY,2)/Math.pow(ballVX,2));
				}
				else{
					ballCX=(r2X-ballVY*k/ballVX+Math.sqrt(z)) /(1+ Math.pow(ballVY,2)/Math.pow(ballVX,2));
				}	
			}
			if(ballVY!=0){
			double k=preBCX-r2X-ballVX*preBCY/ballVY;
			double z=Math.pow(-r2Y+ballVX*k/ballVY, 2)-(1+Math.pow(ballVX, 2)/Math.pow(ballVY, 2))*(Math.pow(k,2)+Math.pow(r2Y,2)-Math.pow(padding, 2));
			if(ballVY>0){
				ballCY=(r2Y-ballVX*k/ballVY-Math.sqrt(z)) /(1+ Math.pow(ballVX,2)/Math.pow(ballVY,2));
			}
			else{
				ballCY=(r2Y-ballVX*k/ballVY+Math.sqrt(z)) /(1+ Math.pow(ballVX,2)/Math.pow(ballVY,2));
			}	
			}
			// After the bounce the ball is kept left of the backboard and, when it is falling onto
			// the stay, on top of it.
			if(ballCX > boardLX -ballR)
				ballCX = boardLX -ballR;
			if(ballVY > 0 && ballCY > stayTRY -ballR && ballCX >= stayTLX)
				ballCY = stayTRY -ballR;
			spin_effect(r2X, r2Y);

			lastHit = 2;
			return true;
		}
		return false;
	}

	/**
	 * Lands the ball on the stay's flat top. It only applies to a ball that starts with its centre
	 * at least one radius above the top and ends touching it.
	 */
	private boolean chStayUpper(){
		if(lastHit == 3)
			return false;
		if(preBCX < stayTLX && ballCX < stayTLX)
			return false;
		if(preBCX > stayTRX - ballR && ballCX > stayTRX -ballR)
			return false;
		if(preBCY > stayTLY - ballR)
			return false;
		if(ballCY < stayTLY -ballR)
			return false;

		double curBottom, preBottom = preBCY +ballR;
		curBottom = ballCY +ballR;
		// ax is where the bottom of the ball crosses the top line; the ball is set down there,
		// kept clear of the board.
		if(preBottom	<= stayTLY &&		curBottom	>= stayTLY){
			double ax = ballVX * (stayTLY -preBottom) / ballVY +preBCX;
			if(ax >= stayTLX && ax <= stayTRX){
				ballCX = ax;
				if(ballCX > boardLX -ballR)
					ballCX = boardLX -ballR;
				ballCY = stayTRY - ballR;
				spin_effect(ballCX, stayTRY);
				lastHit = 3; return true;
			}
		}
		return false;
	}


	/**
	 * Bounces a ball that rises into the stay's slanted underside.
	 */
	private boolean chStayLower(){
		if(lastHit == 4)
			return false;
		if(preBCX < stayBLX && ballCX < stayBLX)
			return false;
		if(preBCX > stayBRX && ballCX > stayBRX)
			return false;
		if(preBCY < stayBLY)
			return false;
		if(ballCY > stayBRY +ballR)
			return false;

		// The underside runs from (stayBLX, stayBLY) to (stayBRX, stayBRY), and sc and dc are the
		// cosine and sine of its slope. (dc, -sc) is perpendicular to it, so pvX,pvY and cX,cY are
		// the ball's contact points facing the line before and after the step.
		double dd = distancePP(stayBRX -stayBLX, stayBRY -stayBLY);
		double sc = (stayBRX -stayBLX) / dd;
		double dc = (stayBRY -stayBLY) / dd;
		double pvX = preBCX + ballR *dc, pvY = preBCY - ballR  *sc,
				cX = ballCX + ballR *dc, cY = ballCY - ballR  *sc;
		if(pvX < stayBLX  && cX < stayBLX)
			return false;
		// The test compares those contact points with the line's height at the centres' x to see
		// whether the ball crossed from below. (ax, ay) is where the contact point's path meets
		// the line, and the ball is then placed one radius back from that point along the
		// perpendicular.
		if(pvY > dc *(preBCX - stayBLX) / sc + stayBLY && cY <= dc *(ballCX - stayBLX) / sc + stayBLY){			
		double ax = (- pvX *sc*ballVY + ballVX*dc*stayBLX + (-stayBLY + pvY)*ballVX*sc )/ (-ballVY*sc + ballVX * dc),
				ay = dc*(ax - stayBLX) / sc + stayBLY;

			if(ax >= stayTLX && ax <= stayTRX){
				ballCX = ax -ballR *dc;
				ballCY = ay +ballR *sc;
				
				spin_effect(ax, ay);

				lastHit = 4; return true;
			}
		}
		return false;
	}

	/**
	 * Bounces the ball off the floor, then decides from the rebound speed that spin_effect has
	 * just stored in ballVY0.
	 */
	private boolean chFloor(){
		if(lastHit == 5)
			return false;
		if(ballCY < stageH -ballR)
			return false;
		if(isSound ){
			if(ballVY > gravity)
				if(isOctopus)
					cat.play();
				else
					ball_floor.play();
		}
		ballCY = stageH -ballR;
		if(ballCX < ballR){
			ballCX = ballR;
		} else if(ballCX > stageW -ballR){
			ballCX = stageW -ballR;
		}
		spin_effect(ballCX, stageH);
		// In fixed-point mode, once a floor bounce is weaker than gravity, the ball rolls back to
		// the left wall at the speed that matches a spin of -3, about -15.7 pixels per frame for
		// ballR 30.
		if(chkSetBall.getState()){
			if(abs(ballVY0) < gravity){
				ballMoving = true;
				ballSetting = true;
				ballVX = - 2. * pi * setBDA / ballDivs * ballR;
				ballSpin = - setBDA;
				ballSV = 2. * pi * ballSpin * ballR / ballDivs;
				ballCaught = false;
				isOctopus = false;
			}
		} else {
			// Otherwise the ball stops when the rebound is less than one frame's gravity gain
			// (5.88 for gravity 9.8 and scale 0.6) and the surface speed is under 4. The flight
			// time is then removed from the round clock.
			if(abs(ballVY0) < gravity * TimeDelta * expRatio && abs(ballSV) < 4.){
				timeBMStop = System.currentTimeMillis();
				if(timeBMStop > timeBMStart)
					timeDeduction += timeBMStop - timeBMStart;
				ballMoving = false;
				isOctopus = false;
			}
		}
		lastHit = 5;return true;
	}

	/**
	 * Right wall. When the board is close to the wall (bwSpan), a ball whose centre is level with
	 * the board, widened by a, is wedged: it stops above or below the board, whichever half it is
	 * in, and ballCaught is set.
	 */
	private boolean chWallRight(){
		if(lastHit == 6)
			return false;
		if(ballCX < stageW -ballR)
			return false;
		if(isSound ){
			if(ballVX > gravity *2)
				ball_wall.play();
		}
		ballCX = stageW -ballR;
		spin_effect(stageW, ballCY);

		ballCaught = false;
		if(bwSpan){
			// a is the half-height of the ball's cross-section at the board's right edge,
			// sqrt(ballR^2 - dx^2); for ballR 30 and dx 18 it is 24.
			double a = ballR *Math.cos(Math.asin((ballCX -boardRX) / ballR));
			if(ballCY > boardTY -a && ballCY < boardBY +a && ballCX -ballR < boardRX){
				ballVX = ballVY0 = 0.;
				if(ballCY < (boardTY + boardBY)/2)
					ballCY = boardTY -a;
				else
					ballCY = boardBY +a;
				ballMoving = false;
				
				ballCaught = true;
			}
		}
		lastHit = 6; return true;
	}

	private boolean chWallLeft(){
		if(lastHit == 7)
			return false;

		if(ballCX > ballR)
			return false;
		if(isSound ){
			if(ballVX < - gravity *2)
				ball_wall.play();
		}
		ballCX = ballR;
		spin_effect(0, ballCY);

		lastHit = 7; return true;
	}

	/**
	 * Left face of the backboard, for a ball moving right whose centre crosses one radius before
	 * the face. ly is the centre's y when the ball's right edge reaches the face, and hits below
	 * the top of the stay are left to the stay checks.
	 */
	private boolean chBoardLeft(){
		if(lastHit == 8)
			return false;
		if(preBCX > boardLX -ballR)
			return false;
		if(ballCX < boardLX -ballR)
			return false;

		if(preBCY < boardTY && ballCY < boardTY)
			return false;
		if(preBCY > stayTRY -ballR && ballCY > stayTRY -ballR)
			return false;

		double preR = preBCX +ballR;

		double ly = ballVY * (boardLX -preR) / ballVX + preBCY;
		if(ly > stayTRY -ballR)
			return false;
		if(ly > boardTY){
			if(isSound){
				if(ballVX > gravity *2)
					ball_board.play();
			}
			ballCX = boardLX -ballR;
			ballCY = ly;
			spin_effect(boardLX, ballCY);

			lastHit = 8;return true;
		}
		return false;
	}

	/**
	 * Right face, the mirror of the left face. With bwSpan, the narrow gap traps the ball against
	 * the wall, as chWallRight does.
	 */
	private boolean chBoardRight(){
		if(lastHit == 9)
			return false;
		if(preBCX < boardRX)
			return false;
		if(ballCX > boardRX + ballR)
			return false;

		if(preBCY < boardTY && ballCY < boardTY)
			return false;
		if(preBCY > boardBY && ballCY > boardBY)
			return false;

		double preL = preBCX -ballR;

		double ly = ballVY * (boardRX -preL) / ballVX + preBCY;

		if(ly > boardTY && ly <boardBY){
			if(isSound ){
				if(ballVX < - gravity *2)
					ball_board.play();
			}
			ballCX = boardRX + ballR;
			ballCY = ly;
			spin_effect(boardRX, ballCY);

			ballCaught = false;
			if(bwSpan){
				ballCX = stageW -ballR;
				ballVX = ballVY0 = 0.;
				if(ballCY < (boardTY + boardBY)/2)
					ballCY = boardTY - ballR *Math.cos(Math.asin((ballCX - boardRX) / ballR));
				else
					ballCY = boardBY + ballR *Math.cos(Math.asin((ballCX - boardRX) / ballR));
				ballMoving = false;
				ballCaught = true;
			}

			lastHit = 9;return true;
		}
		return false;
	}

	/**
	 * Top edge of the backboard. It has no lastHit guard, so a ball resting on top is caught again
	 * every frame and can roll along it.
	 */
	private boolean chBoardUpper(){
		if(preBCX < boardLX && ballCX < boardLX)
			return false;
		if(preBCX > boardRX && ballCX > boardRX)
			return false;
		if(ballCY <	 boardTY - ballR)
			return false;
		if(preBCY > boardTY -ballR){
			// only a ball coming off a top corner may be pulled back onto the top edge
			if(lastHit != 12 && lastHit != 13)
				return false;
			// The ball is treated as starting on the edge, so a step that left a top corner is
			// tested from there.
			preBCY = boardTY -ballR;
		}

		double curD, preD = preBCY + ballR;
		curD = ballCY + ballR;

		if(preD <= boardTY && curD	>= boardTY){
			double lx;
			// When the ball is already on the edge, it rolls by the surface speed ballSV instead
			// of following its velocity.
			if(preD == boardTY)
				lx = preBCX + ballSV;
			else
				lx = ballVX * (boardTY -preD) / ballVY + preBCX;
			// Rolling past either end of the top hands the ball to the matching corner check, with
			// lastHit set to 10 first.
			if(lx < boardLX){
				lastHit = 10;
				ballCX = lx;
				ballCY = boardTY -ballR;
				return chBoardLT(1);
			} else if(lx > boardRX){
				lastHit = 10;
				ballCX = lx;
				ballCY = boardTY -ballR;
				return chBoardRT(0);
			}

			if(isSound ){
				if(ballVY > gravity *2)
					ball_board.play();
			}

			ballCX = lx;
			ballCY = boardTY -ballR;
			spin_effect(ballCX, boardTY);

			lastHit = 10; return true;
		}
		return false;
	}

	/**
	 * Underside of the backboard, for a ball rising into it. The contact x must lie strictly
	 * between the two faces, which leaves the ends to the bottom corners.
	 */
	private boolean chBoardLower(){
		if(lastHit == 11)
			return false;
		if(preBCX < boardLX && ballCX < boardLX)
			return false;
		if(preBCX > boardRX && ballCX > boardRX)
			return false;
		if(ballCY > boardBY + ballR)
			return false;
		if(preBCY < boardBY +ballR)
			return false;

		double curU, preU = preBCY -ballR;
		curU = ballCY -ballR;

		if(preU >= boardBY && curU	<= boardBY){
			double lx = ballVX * (boardBY -preU) / ballVY + preBCX;
			if(lx > boardLX && lx < boardRX){
				if(isSound ){
					if(ballVY < - gravity *2)
						ball_board.play();
				}
				ballCX = lx;
				ballCY = boardBY + ballR;
				spin_effect(ballCX, boardBY);

				lastHit = 11;return true;
			}
		}
		return false;
	}

	/**
	 * Top-left corner, treated as a round point of radius ballR and solved like the rings. Callers
	 * pass 0 when moving right and down, 1 when moving left and down or rolling off the top, and 3
	 * when moving right and up.
	 */
	private boolean chBoardLT(int approach){
		if(lastHit == 12)
			return false;
		double lx, aboveX;

		if(ballVY != 0){
			// lx is the centre's x where its path reaches the height of the top edge, shifted
			// right by one radius. aboveX is the centre's x where the path is one radius above the top
			// edge. approach chooses which of these must fall on the corner side, and a value
			// with no case applies none of them.
			lx = (ballCX - preBCX) * (boardTY - preBCY) / (ballCY - preBCY) + preBCX + ballR;
			aboveX = (ballCX - preBCX) * (boardTY - preBCY - ballR) / (ballCY - preBCY) + preBCX;
			switch(approach){
			case 0:
				if(lx < boardLX || aboveX > boardLX)
					return false;
				break;
			case 1:
				if(aboveX > boardLX)
					return false;
				break;
			case 3:
				if(lx > boardLX)
					return false;
				break;
			}

		} else {
			switch(approach){
			case 0:
				if(ballCY < boardTY - ballR || ballCY > boardTY)
					return false;
				break;
			case 1:
				return false;
			case 3:
				if(ballCY < boardTY - ballR || ballCY > boardTY)
					return false;
				break;
			}
		}

		// Bounding box: the centre must come within one radius of the corner, on the outside,
		// during this step.
		if(preBCX < boardLX -ballR && ballCX < boardLX -ballR)
			return false;
		if(preBCX > boardLX && ballCX > boardLX)
			return false;
		if(preBCY < boardTY -ballR && ballCY < boardTY -ballR)
			return false;
		if(preBCY > boardTY && ballCY > boardTY)
			return false;

		// A step that starts within ballR/sqrt(2) of the corner on the board side, in both x and
		// y, is not treated as a corner hit.
		if(preBCX > boardLX -ballR / Root2 && preBCY > boardTY -ballR / Root2)
			return false;

		double qx = boardLX, qy = boardTY;

		double ax = (ballVX*ballVY*(qy-preBCY)+Math.pow(ballVX, 2)*qx+Math.pow(ballVY, 2)*preBCX)/(ballVel*ballVel),
			   ay = (ballVX*ballVY*(qx-preBCX)+Math.pow(ballVX, 2)*preBCY+Math.pow(ballVY, 2)*qy)/(ballVel*ballVel);
		double d;
		if((ax-preBCX)*(ax-ballCX)<0 && (ay-preBCY)*(ay-ballCY)<0)
			d=(distancePP(qx-ax,qy-ay));
		else
			d=(distancePP(qx-ballCX,qy-ballCY));

		if(d<=ballR){
			if(isSound ){
				if(ballVel > gravity)
					ball_boardtop.play();
			}

			if(ballVX != 0){
				double k = preBCY - qy -ballVY*preBCX/ballVX;
				double z = Math.pow(-qx+ballVY*k/ballVX,2) - (1+ Math.pow(ballVY,2)/Math.pow(ballVX,2))*(Math.pow(k, 2)+ Math.pow(qx, 2)- Math.pow(ballR, 2));
				if(ballVX > 0){
					ballCX = (qx-ballVY*k/ballVX - Math.sqrt(z)) /(1 + Math.pow(ballVY,2)/Math.pow(ballVX,2));
				} else {
					ballCX = (qx-ballVY*k/ballVX + Math.sqrt(z)) /(1 + Math.pow(ballVY,2)/Math.pow(ballVX,2));
				}
			}

			if(ballVY != 0){
				double k = preBCX - qx -ballVX*preBCY/ballVY;
				double z = Math.pow(-qy+ballVX*k/ballVY,2) - (1+ Math.pow(ballVX,2)/Math.pow(ballVY,2))*(Math.pow(k, 2)+ Math.pow(qy, 2)- Math.pow(ballR, 2));
				if(ballVY > 0){
				ballCY = (qy-ballVX*k/ballVY - Math.sqrt(z)) /(1 + Math.pow(ballVX,2)/Math.pow(ballVY,2));
				} else {
					ballCY = (qy-ballVX*k/ballVY + Math.sqrt(z)) /(1 + Math.pow(ballVX,2)/Math.pow(ballVY,2));
				}
			}

			// Afterwards, a centre that ended over the board is set onto the top edge, and one
			// that ended below the top is pushed out to the left face.
			if(ballCX >= boardLX && ballCY > boardTY - ballR ){
				ballCY = boardTY -ballR;
			}
			if(ballCY >= boardTY && ballCX > boardLX -ballR ){
				ballCX = boardLX -ballR;
			}
			spin_effect(boardLX, boardTY);

			lastHit = 12;return true;
		}
		return false;
	}

	/**
	 * Top-right corner, the mirror of chBoardLT. Callers pass 0 when moving right and down or
	 * rolling off the top, 1 when moving left and down, and 2 when moving left and up.
	 */
	private boolean chBoardRT(int approach){
		if(lastHit == 13)
			return false;
		double lx, aboveX;

		if(ballVY != 0){
			lx = (ballCX - preBCX) * (boardTY - preBCY) / (ballCY - preBCY) + preBCX - ballR;
			aboveX = (ballCX - preBCX) * (boardTY - preBCY - ballR) / (ballCY - preBCY) + preBCX;
			switch(approach){
			case 0:
				if(aboveX < boardRX)
					return false;
				break;
			case 1:
				if(aboveX < boardRX || lx > boardRX)
					return false;
				break;
			case 2:
				if(lx < boardRX)
					return false;
				break;
			}

		} else {
			switch(approach){
			case 0:
				return false;
			case 1:
				if(ballCY < boardTY - ballR || ballCY > boardTY)
					return false;
				break;
			case 2:
				if(ballCY < boardTY - ballR || ballCY > boardTY)
					return false;
				break;
			}
		}

		if(preBCX < boardRX && ballCX < boardRX)
			return false;
		if(preBCX > boardRX +ballR && ballCX > boardRX +ballR)
			return false;
		if(preBCY < boardTY -ballR && ballCY < boardTY -ballR)
			return false;
		if(preBCY > boardTY && ballCY > boardTY)
			return false;

		if(preBCX < boardRX +ballR / Root2 && preBCY > boardTY -ballR / Root2)
			return false;

		double qx = boardRX, qy = boardTY;

		double ax = (ballVX*ballVY*(qy-preBCY)+ballVX*ballVX*qx+ballVY*ballVY*preBCX)/(ballVel*ballVel),
		ay = (ballVX*ballVY*(qx-preBCX)+ballVX*ballVX*preBCY+ballVY*ballVY*qy)/(ballVel*ballVel);
		double d;
		if((ax-preBCX)*(ax-ballCX)<0 && (ay-preBCY)*(ay-ballCY)<0)
			d=(distancePP(qx-ax,qy-ay));
		else
			d=(distancePP(qx-ballCX,qy-ballCY));

		if(d<=ballR){
			if(isSound ){
				if(ballVel > gravity)
					ball_boardtop.play();
			}

			if(ballVX != 0){
				double k = preBCY - qy -ballVY*preBCX/ballVX;
				double z = Math.pow(-qx+ballVY*k/ballVX,2) - (1+ Math.pow(ballVY,2)/Math.pow(ballVX,2))*(Math.pow(k, 2)+ Math.pow(qx, 2)- Math.pow(ballR, 2));
				if(ballVX > 0){
					ballCX = (qx-ballVY*k/ballVX - Math.sqrt(z)) /(1 + Math.pow(ballVY,2)/Math.pow(ballVX,2));
				} else {
					ballCX = (qx-ballVY*k/ballVX + Math.sqrt(z)) /(1+ Math.pow(ballVY,2)/Math.pow(ballVX,2));
				}
			}

			if(ballVY != 0){
				double k = preBCX - qx -ballVX*preBCY/ballVY;
				double z = Math.pow(-qy+ballVX*k/ballVY,2) - (1+ Math.pow(ballVX,2)/Math.pow(ballVY,2))*(Math.pow(k, 2)+ Math.pow(qy, 2)- Math.pow(ballR, 2));
				if(ballVY > 0){
					ballCY = (qy-ballVX*k/ballVY - Math.sqrt(z)) /(1+ Math.pow(ballVX,2)/Math.pow(ballVY,2));
				} else {
					ballCY = (qy-ballVX*k/ballVY + Math.sqrt(z)) /(1+ Math.pow(ballVX,2)/Math.pow(ballVY,2));
				}
			}
			if(ballCX <= boardRX && ballCY > boardTY - ballR ){
				ballCY = boardTY -ballR;
			}
			if(ballCY >= boardTY && ballCX < boardRX + ballR ){
				ballCX = boardRX + ballR;
			}
			spin_effect(boardRX, boardTY);

			lastHit = 13;return true;
		}
		return false;
	}

	/**
	 * Bottom-left corner, solved as a point of radius ballR. It has no approach test, only the
	 * bounding box and the diagonal start test.
	 */
	private boolean chBoardLB(){
		if(lastHit == 14)
			return false;
		if(preBCX < boardLX - ballR && ballCX < boardLX -ballR)
			return false;
		if(preBCX > boardLX + ballR &&	ballCX > boardLX +ballR)
			return false;
		if(preBCY < boardBY -ballR && ballCY < boardBY -ballR)
			return false;
		if(preBCY > boardBY +ballR && ballCY > boardBY +ballR)
			return false;
		if(preBCX > boardLX -ballR / Root2 && preBCY < boardBY +ballR / Root2)
			return false;

		double qx = boardLX, qy = boardBY;

		double ax = (ballVX*ballVY*(qy-preBCY)+ballVX*ballVX*qx+ballVY*ballVY*preBCX)/(ballVel*ballVel),
		ay = (ballVX*ballVY*(qx-preBCX)+ballVX*ballVX*preBCY+ballVY*ballVY*qy)/(ballVel*ballVel);
		double d;
		if((ax-preBCX)*(ax-ballCX)<0 && (ay-preBCY)*(ay-ballCY)<0)
			d=(distancePP(qx-ax,qy-ay));
		else
			d=(distancePP(qx-ballCX,qy-ballCY));

		if(d<=ballR){
			if(isSound ){
				if(ballVel > gravity)
					ball_boardtop.play();
			}

			if(ballVX != 0){
				double k = preBCY - qy -ballVY*preBCX/ballVX;
				double z = Math.pow(-qx+ballVY*k/ballVX,2) - (1+ Math.pow(ballVY,2)/Math.pow(ballVX,2))*(Math.pow(k, 2)+ Math.pow(qx, 2)- Math.pow(ballR, 2));
				if(ballVX > 0){
					ballCX = (qx-ballVY*k/ballVX - Math.sqrt(z)) /(1+ Math.pow(ballVY,2)/Math.pow(ballVX,2));
				} else {
					ballCX = (qx-ballVY*k/ballVX + Math.sqrt(z)) /(1+ Math.pow(ballVY,2)/Math.pow(ballVX,2));
				}
			}

			if(ballVY != 0){
				double k = preBCX - qx -ballVX*preBCY/ballVY;
				double z = Math.pow(-qy+ballVX*k/ballVY,2) - (1+ Math.pow(ballVX,2)/Math.pow(ballVY,2))*(Math.pow(k, 2)+ Math.pow(qy, 2)- Math.pow(ballR, 2));
				if(ballVY > 0){
					ballCY = (qy-ballVX*k/ballVY - Math.sqrt(z)) /(1+ Math.pow(ballVX,2)/Math.pow(ballVY,2));
				} else {
					ballCY = (qy-ballVX*k/ballVY + Math.sqrt(z)) /(1+ Math.pow(ballVX,2)/Math.pow(ballVY,2));
				}
			}
			if(ballCX >= boardLX && ballCY < boardBY + ballR ){
				ballCY = boardBY +ballR;
			}
			if(ballCY <= boardBY && ballCX > boardLX -ballR ){
				ballCX = boardLX -ballR;
			}
			spin_effect(boardLX, boardBY);

			lastHit = 14;return true;
		}
		return false;
	}

	/**
	 * Bottom-right corner, the mirror of chBoardLB.
	 */
	private boolean chBoardRB(){
		if(lastHit == 15)
			return false;
		if(preBCX < boardRX - ballR && ballCX < boardRX -ballR)
			return false;
		if(preBCX > boardRX +ballR && ballCX > boardRX +ballR)
			return false;
		if(preBCY < boardBY - ballR && ballCY < boardBY -ballR)
			return false;
		if(preBCY > boardBY +ballR && ballCY > boardBY +ballR)
			return false;
		if(preBCX < boardRX +ballR / Root2 && preBCY < boardBY +ballR / Root2)
			return false;

		double qx = boardRX, qy = boardBY;

		double ax = (ballVX*ballVY*(qy-preBCY)+ballVX*ballVX*qx+ballVY*ballVY*preBCX)/(ballVel*ballVel),
		ay = (ballVX*ballVY*(qx-preBCX)+Math.pow(ballVX, 2)*preBCY+Math.pow(ballVY, 2)*qy)/(ballVel*ballVel);
		double d;
		if((ax-preBCX)*(ax-ballCX)<0 && (ay-preBCY)*(ay-ballCY)<0)
			d=(distancePP(qx-ax,qy-ay));
		else
			d=(distancePP(qx-ballCX,qy-ballCY));

		if(d<=ballR){
			if(isSound ){
				if(ballVel > gravity)
					ball_boardtop.play();
			}

			if(ballVX != 0){
				double k = preBCY - qy -ballVY*preBCX/ballVX;
				double z = Math.pow(-qx+ballVY*k/ballVX,2) - (1+ Math.pow(ballVY,2)/Math.pow(ballVX,2))*(Math.pow(k, 2)+ Math.pow(qx, 2)- Math.pow(ballR, 2));
				if(ballVX > 0){
					ballCX = (qx-ballVY*k/ballVX - Math.sqrt(z)) /(1+ Math.pow(ballVY,2)/Math.pow(ballVX,2));
				} else {
					ballCX = (qx-ballVY*k/ballVX + Math.sqrt(z)) /(1+ Math.pow(ballVY,2)/Math.pow(ballVX,2));
				}
			}

			if(ballVY != 0){
				double k = preBCX - qx -ballVX*preBCY/ballVY;
				double z = Math.pow(-qy+ballVX*k/ballVY,2) - (1+ Math.pow(ballVX,2)/Math.pow(ballVY,2))*(Math.pow(k, 2)+ Math.pow(qy, 2)- Math.pow(ballR, 2));
				if(ballVY > 0){
					ballCY = (qy-ballVX*k/ballVY - Math.sqrt(z)) /(1+ Math.pow(ballVX,2)/Math.pow(ballVY,2));
				} else {
					ballCY = (qy-ballVX*k/ballVY + Math.sqrt(z)) /(1+ Math.pow(ballVX,2)/Math.pow(ballVY,2));
				}
			}
			if(ballCX <= boardRX && ballCY < boardBY + ballR ){
				ballCY = boardBY +ballR;
			}
			if(ballCY <= boardBY && ballCX < boardRX +ballR ){
				ballCX = boardRX +ballR;
			}
			spin_effect(boardRX, boardBY);

			lastHit = 15;return true;
		}
		return false;
	}

	/**
	 * Counts a goal when the truncated centre crosses the ring height going down and does not stay
	 * on the outer side of either ring, measured one radius in from it. A goal centres the ball
	 * between the rings, stops its horizontal motion and resets its arc.
	 */
	private void chGoal(int preX, int preY, int curX, int curY){
		if((preY <= r1Y) && (curY >= r1Y) && (curY >= preY)){
			if(preX < r1X +ballR && curX < r1X +ballR)
				return;
			if(preX > r2X -ballR && curX > r2X -ballR)
				return;

			isGoal = true;
			ballCX = (r1X + r2X)/2;
			ballVX = ballVY0 = 0;
			ballTime = 0;
			if(!isGameOver){
				// A ball that goes in before any shot does not count. The score adds
				// percentGot*BBDistance/100, divided by the square root of the seconds used: 50%
				// at distance 1094 after 4 s gives 547/2 = 273.
				if(numShoot != 0){
					if(isSound) whistle.play();
					numSuccess++;
					percentGot = numSuccess*100/numShoot;
					if(isGameBegun){
						if(timePassed == 0)
							scoreTotal += percentGot * BBDistance / 100;
						else
							scoreTotal += (int)((percentGot * BBDistance / 100) / Math.sqrt(timePassed));
					}
					isOctopus = true;
				}
			}
		}
	}

	// true when the ball crosses into or stays inside the net area
	private boolean chNet(){
		boolean inside = ballCX > netTLX && ballCX < netTRX && ballCY > netTY && ballCY < netBY;
		// If the step crosses neither vertical side, or neither horizontal side, the end position
		// alone decides.
		if((!((netTLX - preBCX) * (netTLX - ballCX) <= 0) && !((netTRX - preBCX) * (netTRX - ballCX) <= 0))
				|| (!((netTY - preBCY) * (netTY - ballCY) <= 0) && !((netBY - preBCY) * (netBY - ballCY) <= 0)))
			return inside;
		if(ballVX == 0)
			return inside;
		// Otherwise a and b are the path's heights at the left and right sides, and if neither
		// lies within the net's height the step misses. c and d are the path's x at the top and
		// bottom, and one of them must lie within the net's width.
		double a = ballVY *(netTLX - preBCX) / ballVX + preBCY,
			b = ballVY *(netTRX - preBCX) / ballVX + preBCY;
		if(!((a > netTY && a < netBY) || (b > netTY && b < netBY)))
			return false;
		if(ballVY == 0)
			return inside;
		double c = ballVX *(netTY - preBCY) / ballVY + preBCX,
			d = ballVX *(netBY - preBCY) / ballVY + preBCX;
		return (c > netTLX && c < netTRX) || (d > netTLX && d < netTRX);
	}

	// bounce off the contact point, trading tangential speed against spin
	private void spin_effect(double prevPointX, double prevPointY){
		double d, u, v, w, n;
		// (u, v) is the unit vector from the contact point to the centre. w is the velocity along
		// the surface, and n is the component along (u, v), reversed and kept at 80%. The
		// tangential speed and the surface speed are each pulled 40% toward agreement, trading
		// speed for spin.
		d=distancePP(ballCX -prevPointX, ballCY -prevPointY);
		u=(ballCX -prevPointX)/d;
		v=(ballCY -prevPointY)/d;
		w = -u*ballVY +v*ballVX;
		w -= (ballSV + w) * 0.4;
		n = (u*ballVX +v*ballVY) * -0.8;
		// Example for a floor hit (u 0, v -1) with ballVX 5, ballVY 10 and no spin: w goes from -5
		// to -3 and n is 8, so ballVX becomes 3, ballVY0 becomes -8 (upward) and ballSV becomes
		// 1.2.
		ballVX = w *v + n *u;
		ballVY0 = w *-u + n *v;

		// Resetting ballTime restarts the gravity arc from the new ballVY0.
		ballTime = 0.;
		ballSV -= (ballSV + w) * 0.4;
		// Spin is derived back from the surface speed and capped at maxSpin, and ballSV is
		// recomputed to match the cap.
		ballSpin = ballDivs * ballSV / (2. * pi * ballR);
		if(ballSpin < -maxSpin){
			ballSpin = -maxSpin;
			ballSV = 2. * pi *ballSpin * ballR / ballDivs;
		}
		if(ballSpin > maxSpin){
			ballSpin = maxSpin;
			ballSV = 2. * pi *ballSpin * ballR / ballDivs;
		}
	}


	/**
	 * Distance from the point (ox, oy) to the line through point with direction line, where a is
	 * the projection parameter of (ox, oy) along that direction.
	 */
	double distanceLP(double[] line,double[] point,int ox,int  oy){
		double a = (line[0]  * (ox-point[0])+line[1] * (oy-point[1])) /(line[0] * line[0]+line[1] * line[1]);
		return distancePP(ox-(line[0]*a+point[0]), oy-(line[1]*a+point[1]));
	}

	double distanceLP(double[] line,double[] point,double ox,double  oy){
		double a = (line[0]  * (ox-point[0])+line[1] * (oy-point[1])) /(line[0] * line[0]+line[1] * line[1]);
		return distancePP(ox-(line[0]*a+point[0]), oy-(line[1]*a+point[1]));
	}

	
	double distancePP(int x,int  y){
		return Math.sqrt(x*x+y*y);
	}
	double distancePP(double x,double  y){
		return Math.sqrt(x*x+y*y);
	}
	
	private static final int abs(int i){
		return i>0?i:-i;
	}
	private static final double abs(double ii){
		return ii>0.0?ii:-ii;
	}

	/**
	 * Keeps frames about m_wait apart by sleeping for whatever is left of 40 ms since the last
	 * wake-up, or for 1 ms if the frame overran. Example: 15 ms of work leads to a 25 ms sleep.
	 */
	private final synchronized void sleepThread() {
		Thread.yield();
		int time = (int)(m_wait - (System.currentTimeMillis() - m_lastTime));
		if(time > 0){
			try{Thread.sleep(time);}catch(InterruptedException e){}
		} else {
			try{Thread.sleep(1);}catch(InterruptedException e){}
		}
		m_lastTime = System.currentTimeMillis();
	}

	public void stop() {
		m_th = null;
		MidiEngine.stop();
	}
	public void update(Graphics g) {
		paint(g);
	}

	/**
	 * Waits for the image, reads its own width and height, and then grabs every pixel into a w*h
	 * array, row by row.
	 */
	private int[] getPixels(Image img) {
		MediaTracker mt = new MediaTracker(this);
		mt.addImage(img, 0);
		int w, h;
		try {mt.waitForAll();
			  mt.removeImage(img);
			  w = img.getWidth(this);
			  h = img.getHeight(this);
		}
		catch (InterruptedException e) {return null;}

		int pix[] = new int[w * h];
		PixelGrabber pg = new PixelGrabber(img, 0, 0, w, h, pix, 0, w);
		try{pg.grabPixels();}
		catch(InterruptedException e){return null;}
		// An aborted or interrupted grab returns null.
		if((pg.getStatus() & ImageObserver.ABORT) != 0){return null;}

		return pix;
	}
	/**
	 * The same grab, but at a size supplied by the caller. On success the array is w*h, which
	 * drawInfo and the background copy rely on.
	 */
	private int[] getPixels(Image img, int w, int h) {
		MediaTracker mt = new MediaTracker(this);
		mt.addImage(img, 0);
		try {
			mt.waitForAll();
			mt.removeImage(img);
		}
		catch (InterruptedException e) {return null;}

		int pix[] = new int[w * h];
		PixelGrabber pg = new PixelGrabber(img, 0, 0, w, h, pix, 0, w);
		try{pg.grabPixels();}
		catch(InterruptedException e){return null;}
		if((pg.getStatus() & ImageObserver.ABORT) != 0){return null;
		}

		return pix;
	}

	/**
	 * Copies an overlay image centred on (cx, cy) into pixAll, clipping it to the stage and
	 * skipping pixels whose value is exactly 0.
	 */
	private void drawInfo(int[] infoPixs,
			int cx, int cy, int infoW, int infoH){

		int iwX = infoW /2,
			ihY = infoH /2,
			infoX, infoY, wid = infoW - 1, hgh = infoH - 1,
			screenX;

		// A row below the stage ends the loop and a row above it is skipped; columns are handled
		// the same way.
		for (int y = 0; y <= hgh; y++) {
			infoY = cy - ihY + y;
			if (infoY >= stageH)
				break;
			if (infoY < 0)
				continue;
			int plusY = y * infoW;
			int screenPlusY = infoY * stageW;
			for (int x = 0; x <= wid; x++) {
				infoX = cx - iwX + x;
				if (infoX >= stageW)
					break;
				if (infoX < 0)
					continue;
				int rgb = infoPixs[x + plusY];
				if(rgb != 0){
					screenX = infoX + screenPlusY;
					if(screenX < pixAll.length)
						pixAll[screenX] = rgb;
				}
			}
		}
	}

	/**
	 * Draws a sprite list at (cx, cy) by adding each pixel's offset and skipping any point off the
	 * stage, so sprites can hang over any edge. A list whose arrays differ in length is ignored
	 * entirely.
	 */
	private void drawObj(int[] px, int[] py, int pix[],
			int cx, int cy) {
		if(px.length != pix.length)
			return;
		int tx, ty, gx;
		for(int i = 0; i < pix.length; i ++){
			tx = cx + px[i];
			if(tx < 0 || tx >= stageW)
				continue;
			ty = cy + py[i];
			if(ty < 0 || ty >= stageH)
				continue;
			gx = ty * stageW + tx;
			if(gx < 0 || gx >= pixAll.length)
				continue;
			int c = pix[i];
			int cR = c >> 16 & 0xff;
			int cG = c >> 8 & 0xff;
			int cB = c & 0xff;
			pixAll[gx] = (cR > 0xff?0xff:cR) << 16
				| (cG > 0xff?0xff:cG) << 8
				| (cB > 0xff?0xff:cB);
		}
	}

	// additive line; brightness grows with the cube of the screen height
	private void drawLine(int sX, int sY, int eX, int eY,
			int color, double frm) {
		int gx, gy, gp, cR, cG, cB, cI = 0, canvasW = stageW, canvasH = stageH;
		double a, _top, _left, _bottom, _right, fr;
		// Steps one pixel at a time along the longer axis and computes the other coordinate from
		// the slope a through the end point (eX, eY).
		if(sX < eX){
			_left = sX;
			_right = eX;
		} else {
			_left = eX;
			_right = sX;
		}
		if(sY < eY){
			_top = sY;
			_bottom = eY;
		} else {
			_top = eY;
			_bottom = sY;
		}

		// Mostly horizontal: cI is the first step to draw, moved past any part left of the stage
		// or beyond the top or bottom edge. The loop returns at the first point past the far edge,
		// because later steps only go further out.
		if(_right - _left > _bottom - _top){
			a = (double)(sY - eY) / (sX - eX);
			if(_left < 0)
				cI = (int)-_left;
			gy = (int)(a * (cI + _left - eX) + eY);
			if(a > 0 && gy < 0)
				cI = (int)(eX - _left - eY/a);
			else if(a < 0 && gy > canvasH)
				cI = (int)(eX - _left + (canvasH - eY)/a);
			for(int cnt = cI; cnt <= _right - _left; cnt++) {
				gx = (int)(_left + cnt);
				if(gx < 0)
					continue;
				if(gx > canvasW)
					return;
				gy = (int)(a * (gx - eX) + eY);
				if(a > 0){
					if(gy < 0)
						continue;
					if(gy > canvasH)
						return;
				} else if(a < 0){
					if(gy < 0)
						return;
					if(gy > canvasH)
						continue;
				}
				gp = gy * canvasW + gx;
				// Brightness is frm*(gy/H)^3, so at mid-height only an eighth of the colour is
				// added and at the bottom all of it. Each channel's sum is capped at 255.
				fr = frm * gy * gy * gy / ((double)canvasH * canvasH * canvasH);
				if(gp >= 0 && gp < pixAll.length){
					cR = (int)((color >> 16 & 0xff) * fr) + (pixAll[gp] >> 16 & 0xff);
					cG = (int)((color >> 8 & 0xff) * fr) + (pixAll[gp] >> 8 & 0xff);
					cB = (int)((color & 0xff) * fr) + (pixAll[gp] & 0xff);
					pixAll[gp] = (cR > 255? 255: cR) << 16
							| (cG > 255? 255: cG) << 8
							| (cB > 255? 255: cB);
				}
			}
		} else {
			// Mostly vertical: the same scheme with x and y swapped.
			a = (double)(sX - eX) / (sY - eY);
			if(_top < 0)
				cI = (int)-_top;
			gx = (int)(a * (cI + _top - eY) + eX);
			if(a > 0 && gx < 0)
				cI = (int)(eY - _top - eX/a);
			else if(a < 0 && gx > canvasW)
				cI = (int)(eY - _top + (canvasW - eX)/a);
			for(int cnt = cI; cnt <= _bottom - _top; cnt++) {
				gy = (int)(_top + cnt);
				if(gy < 0)
					continue;
				if(gy > canvasH)
					return;
				gx = (int)(a * (gy - eY) + eX);
				if(a > 0){
					if(gx < 0)
						continue;
					if(gx > canvasW)
						return;
				} else if(a < 0){
					if(gx < 0)
						return;
					if(gx > canvasW)
						continue;
				}
				gp = gy * canvasW + gx;
				fr = frm * gy * gy * gy / ((double)canvasH * canvasH * canvasH);
				if(gp >= 0 && gp < pixAll.length){
					cR = (int)((color >> 16 & 0xff) * fr) + (pixAll[gp] >> 16 & 0xff);
					cG = (int)((color >> 8 & 0xff) * fr) + (pixAll[gp] >> 8 & 0xff);
					cB = (int)((color & 0xff) * fr) + (pixAll[gp] & 0xff);
					pixAll[gp] = (cR > 255? 255: cR) << 16
							| (cG > 255? 255: cG) << 8
							| (cB > 255? 255: cB);
				}
			}
		}
	}
	/**
	 * Clamps the basket inside the stage, recomputes the goal geometry, shot distance and time
	 * allowed, and resets the round to idle. It runs after moves, scale changes, resizes and
	 * resets, so each of these ends any round in progress.
	 */
	private void stageArrange() {
		if(basketLeft < ballR * 2)
			basketLeft = ballR * 2;
		// bwSpan is set when the gap between the backboard and the right wall is narrower than a
		// ball diameter. With stageW 880 and scale 0.6 the board is 126 wide, so this happens once
		// basketLeft exceeds 694.
		if(basketLeft > stageW - (int)(210 * expRatio) - ballR * 2){
			bwSpan = true;
			if(basketLeft > stageW - (int)(210 * expRatio))
				basketLeft = stageW -(int)(210 * expRatio);
		} else
			bwSpan = false;
		if(basketTop > stageH - (int)(210 * expRatio))
			basketTop = stageH - (int)(210 * expRatio);
		else if(basketTop < 0)
			basketTop = 0;
		GoalPos();
		// Distance from the ball's start spot (ballR, stageH-ballR) to the ring midpoint, divided
		// by expRatio. Example: basketLeft 600, basketTop 50, scale 0.6 and stageH 400 give dx 614
		// and dy 233, so BBDistance is 1094 and 27 seconds are allowed.
		BBDistance = (int)distancePP((((r1X + r2X)/2 - ballR))/expRatio, (stageH - ballR - r1Y)/expRatio);
		timeAllowed = BBDistance / 40;

		isGoal = false;
		isNetIn = false;
		numShoot = 0;
		numSuccess = 0;
		timePassed = 0;
		percentGot = 0;
		isGameBegun = false;
		isGameOver = false;
		isRegist = false;
		isBeginning = false;
		isTimeCaution = false;
		isStageArrange = true;

		// Starting the idle music here means a reset during a round switches back to it.
		if(isBGM)
			MidiEngine.play(0);
	}
	/**
	 * Goal geometry in sprite pixels at full scale, each value truncated after scaling: rings at x
	 * 8 and 140 on row 146, the backboard at x 190..210 and y 0..188, and the net from row 152 to
	 * row 280.
	 */
	private void GoalPos(){
		r1X = basketLeft + (int)(8 * expRatio);
		r1Y = basketTop + (int)(146 * expRatio);
		r2X = basketLeft + (int)(140 * expRatio);
		r2Y = basketTop + (int)(146 * expRatio);
		boardLX = basketLeft + (int)(190 * expRatio);
		boardTY = basketTop;
		boardRX = basketLeft + (int)(210 * expRatio);
		boardBY = basketTop + (int)(188 * expRatio);
		boardCX = (boardRX + boardLX)/2;
		stayTLX = r2X;
		stayTLY = r2Y -2;
		stayTRX = boardLX;
		stayTRY = stayTLY;
		stayBLX = stayTLX;
		stayBLY = r2Y + (int)(6 * expRatio);
		stayBRX = stayTRX;
		stayBRY = boardBY;
		netTLX = r1X;
		netTRX = r2X;
		netTY = basketTop + (int)(152 * expRatio);
		netBLX = netTLX + (int)(60 * expRatio);
		netBRX = netTRX - (int)(60 * expRatio);
		netBY = basketTop + (int)(280 * expRatio);
	}

	/**
	 * Gravity is the slider value in tenths, so 98 gives 9.8. The scale is in hundredths and only
	 * triggers a rebuild when it differs from the last one built; the first use of a scale loads
	 * and processes every image.
	 */
	public void adjustmentValueChanged(AdjustmentEvent e){
		if(e.getSource() == gsBar){
			gravity = gsBar.getValue()/10.;
			setCookie();
		} else if (e.getSource() == sBar){
			expRatio = sBar.getValue() / 100.;
			if(expRatio != expRatioPre){
				expandImage(false);
				setCookie();
			}
		}
		this.requestFocusInWindow();
	}
	
	
	/**
	 * The reset is only flagged here; the loop carries it out.
	 */
	public void actionPerformed(ActionEvent e){
		if(e.getSource() == btnReset){
			isResetClicked = true;
		}
		this.requestFocusInWindow();
	}

	
	/**
	 * Positions the side-panel controls, commits the pending stage size, and rebuilds the frame
	 * buffers, background and image source at that size. With init false it also keeps the ball
	 * inside the new stage and re-arranges the basket. The new size is saved at the end.
	 */
	private void changePanelSize(boolean init){
		FontMetrics fM=getFontMetrics(new Font( "SansSerif", Font.BOLD, 12 ));

		gsBar.setBounds(gscLeft, gscTop, gscW, gscH);
		sBar.setBounds(scLeft, scTop, scW, scH);
		int w, h;
		w= fM.stringWidth("L←Gravity→W");
		h=fM.getHeight();
		// Each label is centred over its slider and sits one text line above it.
		lblGravity.setBounds((gscLeft+gscW/2)-(w/2), gscTop-h, w+2, 16);
		w= fM.stringWidth("S←Image Size→L");
		h=fM.getHeight();
		lblImageSize.setBounds((scLeft+scW/2)-(w/2), scTop-h, w+2, 16);
		btnReset.setBounds(rbLeft, rbTop, rbW, rbH);
		chkSetBall.setBounds(stbLeft, stbTop, stbW, stbH);
		lblInf.setBounds(lblLeft, lblTop, lblW, lblH);
		chkBGM.setBounds(bgmLeft, bgmTop, bgmW, bgmH);
		chkSound.setBounds(sbLeft, sbTop, sbW, sbH);


				// The start button and info images are placed near the bottom-right of the stage,
				// using the pending size.
				startTop = stageHValue -46 -ballR*2;
				gi1Y = startTop - 26;
				gi0Y = gi1Y - 24;
				giCX = stageWValue - 53;
				startLeft = giCX - 40;
				int[] x = { stageLeft+startLeft, stageLeft+startLeft+startW,
										stageLeft+startLeft+startW, stageLeft+startLeft }; 
				int[] y = { stageTop+startTop, stageTop+startTop,
										stageTop+startTop+startH, stageTop+startTop+startH };
				polyBtnStart = new Polygon(x, y, 4);

			stageW = stageWValue;
			stageH = stageHValue;

			if(!init){
			if(ballCX > stageW -ballR){
				ballCX = stageW -ballR;
			}
				ballCY = stageH -ballR;
			// In fixed-point mode a resize sets the ball rolling back to the left wall, and the
			// flight clock starts unless the ball was wedged.
			if(c_FixedPoint==1){
				if(!ballMoving){
					ballMoving	= true;
					if(ballCaught){
						ballCaught = false;
					} else
						timeBMStart = System.currentTimeMillis();
				}
				ballSetting = true;

				isOctopus = false;
			
				ballVX = - 2. * pi * setBDA / ballDivs * ballR;
				ballSpin = - setBDA;
				ballSV = 2. * pi * ballSpin * ballR / ballDivs;
			}
			stageArrange();
				int[]  xx = { basketLeft + (int)(190 * expRatio), basketLeft + (int)(210 * expRatio),
				basketLeft + (int)(210 * expRatio), basketLeft + (int)(190 * expRatio) };
				int[] yy = { basketTop, basketTop,
				basketTop + (int)(187 * expRatio), basketTop + (int)(187 * expRatio) };
				polyBasket = new Polygon(xx, yy, 4);

			}
				
			stageSize = stageW * stageH;
			// New buffers need a new MemoryImageSource and image, because the old ones still refer
			// to the old array.
			pixAll = new int[stageSize];
			pixBack = new int[stageSize];



			Image iBack = Toolkit.getDefaultToolkit().getImage( getClass().getResource("images/mountain.jpg") ).getScaledInstance(stageW, stageH, Image.SCALE_SMOOTH);
			MediaTracker  mt  =  new  MediaTracker(this);
			mt.addImage(iBack,1);
			try{mt.waitForAll();}
			catch(InterruptedException  ie){}
			pixBack = getPixels(iBack, stageW, stageH);
			// If the background grab fails, the stage is plain black.
			if(pixBack == null)
				pixBack = new int[stageSize];
			source = new MemoryImageSource(stageW, stageH,
					new DirectColorModel(24, 0xff0000, 0xff00, 0xff),
					pixAll, 0, stageW);
			source.setAnimated(true);
			source.setFullBufferUpdates(true);
			m_off = createImage(source);

		// Drawing resumes only once the new buffers exist.
		isSizeChange = false;

		setCookie();
	}

	public void componentHidden(ComponentEvent event) {}

	public void componentMoved(ComponentEvent event) {}

	/**
	 * Clamps the new size to at least 500 by 400, stores it as the pending stage size and rebuilds
	 * at once on the event thread.
	 */
	public void componentResized(ComponentEvent event) {
		isSizeChange = true;
		
		if(getSize().width < 500){
			userPanelWIDTH = 500;
			stageWValue = userPanelWIDTH -stageLeft;
		}else
		{
			userPanelWIDTH = getSize().width;
			stageWValue = userPanelWIDTH -stageLeft;

		}
		if(getSize().height < 400){
			userPanelHEIGHT = 400;
			stageHValue = userPanelHEIGHT;
		}else
		{
			userPanelHEIGHT = getSize().height;
			stageHValue = userPanelHEIGHT;
		}
		changePanelSize(false);
	}
	
	public void componentShown(ComponentEvent event) {}
	

	/**
	 * Key presses mostly set flags that the loop reads each frame. S and M toggle sound and music
	 * and save the choice. Ctrl-R or Shift-R restores the default gravity, scale and basket
	 * position, while plain R only requests a reset. Escape ends the program.
	 */
	public void keyPressed(KeyEvent e) {
		if(!isAppRunning)
			return;
		switch(e.getKeyCode()){
		case KeyEvent.VK_LEFT:
		case KeyEvent.VK_J:
		case KeyEvent.VK_NUMPAD4:
			isKeyLeft = true;
			break;
		case KeyEvent.VK_RIGHT:
		case KeyEvent.VK_L:
		case KeyEvent.VK_NUMPAD6:
			isKeyRight = true;
			break;
		case KeyEvent.VK_SHIFT:
			isKeyShift = true;
			break;
		case KeyEvent.VK_CONTROL:
			isKeyControl = true;
			break;
		case KeyEvent.VK_ESCAPE:
			System.exit(0);
			break;
		case KeyEvent.VK_S:
			if(isSound){
				
				chkSound.setState(false);
				isSound = false;
				c_Sound = 0;
			} else {
				chkSound.setState(true);
				isSound = true;
				c_Sound = 1;
			}
			setCookie();
			break;
		case KeyEvent.VK_M:
			if(isBGM){
				chkBGM.setState(false);
				MidiEngine.stop();
				isBGM = false;
				c_BGM = 0;
			} else {
				chkBGM.setState(true);
				if(isGameBegun)
					MidiEngine.play(1);
				else if(!isBeginning && !isGameOver)
					MidiEngine.play(0);
				isBGM = true;
				c_BGM = 1;
			}
			setCookie();
			break;
		case KeyEvent.VK_R:
			if(isKeyControl || isKeyShift){
				gravity = 9.8;
				expRatio = 0.6;
				// The basket goes 200 pixels in from the right edge of the stage.
				basketLeft = stageW - 200;
				basketTop = 50;
				gsBar.setValue((int)(gravity*10));
				sBar.setValue((int)(expRatio*100));
				expandImage(false);
				setCookie();
			} else
				isResetClicked = true;
			break;	
		}
	}

	/**
	 * Releasing Enter starts the countdown from a freshly arranged stage, just like clicking the
	 * start button; the arrow and modifier flags are cleared here.
	 */
	public void keyReleased(KeyEvent e) {
		if(!isAppRunning)
			return;
		switch(e.getKeyCode()){
		case KeyEvent.VK_ENTER:
			if(isAppRunning){
				stageArrange();
				countDown = 3;
				MidiEngine.stop();
				isGameBegun = false;
				timeCount = System.currentTimeMillis();
				isBeginning = true;
				// In fixed-point mode the ball goes back to the left wall; in either mode it is
				// set on the floor and stopped.
				if(chkSetBall.getState()){
					ballCX = ballR;
				}
				ballCY = stageH -ballR;
				ballVX = 0.;
				ballVY0 = 0.;
				ballSpin = 0;
				ballSV = 0;
				ballTime = 0;
				ballMoving = false;
				isOctopus = false;
			}
			break;	
		case KeyEvent.VK_LEFT:
		case KeyEvent.VK_J:
		case KeyEvent.VK_NUMPAD4:
			isKeyLeft = false;
			break;
		case KeyEvent.VK_RIGHT:
		case KeyEvent.VK_L:
		case KeyEvent.VK_NUMPAD6:
			isKeyRight = false;
			break;
		case KeyEvent.VK_SHIFT:
			isKeyShift = false;
			break;
		case KeyEvent.VK_CONTROL:
			isKeyControl = false;
			break;
		}
	}

	public void keyTyped(KeyEvent e) {
	}

	/**
	 * While aiming, the drag vector is the pointer minus the start point, and (ax, ay) is the foot
	 * of the perpendicular from the ball centre onto the drag line. This gives fulcrum as the
	 * drag's offset from the centre; a horizontal drag starting 10 pixels above the centre gives a
	 * fulcrum of 10.
	 */
	public void mouseDragged(MouseEvent e) {

		mouseX = e.getX() -stageLeft;
		mouseY = e.getY();

		if(DragStart){
			deltaX = mouseX - StX;
			deltaY = mouseY - StY;
			if(deltaX != 0 || deltaY != 0){
				double n;
				n = deltaX * deltaX + deltaY * deltaY;
				double ax = ( deltaY * deltaY *StX + deltaX * deltaX *ballCX + deltaX * deltaY *( ballCY -StY)) / n,
				ay = ( deltaX * deltaX *StY + deltaY * deltaY *ballCY + deltaX * deltaY *( ballCX -StX)) / n;
				VecX = ax - ballCX;
				VecY = ay - ballCY;
				fulcrum = distancePP(VecX, VecY);
			}
		}

		// While the ball is wedged, the basket cannot move right; moving it away so there is
		// enough room frees the ball to fall.
		if(basketMove){
			if(ballCaught && mouseX -offsetX > basketLeft)
				return;
			basketLeft = mouseX -offsetX;
			basketTop = mouseY -offsetY;
			stageArrange();
			if(ballCaught){
				ballMoving = true;
				if(ballCY < stageH -2*ballR && boardRX < stageW -2*ballR)
					ballCaught = false;
			}
		}
	}

	public void mouseMoved(MouseEvent e) {
	}

	/**
	 * The start button works only when no round or countdown is running. It resets the stage and
	 * begins the three-second countdown.
	 */
	public void mouseClicked(MouseEvent e) {
		if(isAppRunning && !isGameBegun && !isBeginning){
			int x = e.getX();
			int y = e.getY();

			if(polyBtnStart.contains(x, y)){
				stageArrange();
				countDown = 3;
				MidiEngine.stop();
				timeCount = System.currentTimeMillis();
				isBeginning = true;
					if(chkSetBall.getState()){
						ballCX = ballR;
					}
				ballCY = stageH -ballR;
				ballVX = 0.;
				ballVY0 = 0.;
				ballSpin = 0;
				ballSV = 0;
				ballTime = 0;
				ballMoving = false;
				isOctopus = false;
			}
		}
	}
	
	
	public void mouseEntered(MouseEvent e) {
	}

	public void mouseExited(MouseEvent e) {
	}

	/**
	 * Only a plain left-button press counts, because any modifier such as Shift makes the equality
	 * test fail.
	 */
	public void mousePressed(MouseEvent e) {
		if(e.getModifiers() != MouseEvent.BUTTON1_MASK)
			return;
		
		mouseX = e.getX() - stageLeft;
		mouseY = e.getY();
		
		// A press inside the ball begins aiming unless the game is over; a press on the backboard
		// begins moving the basket.
		if(!isGameOver && (mouseX - ballCX) * (mouseX - ballCX) +(mouseY - ballCY) * (mouseY - ballCY) < ballR * ballR){
			StX = mouseX;
			StY = mouseY;
			deltaX = 0;
			deltaY = 0;
			fulcrum = 0;
			VecX = 0;
			VecY = 0;
			tmpSpin = 0;

			DragStart = true;
			isIncSpin = true;
			isStageArrange = false;
		} else if(polyBasket.contains(mouseX, mouseY)){
			basketMove = true;
			offsetX = mouseX - basketLeft;
			offsetY = mouseY - basketTop;
		}
	}

	/**
	 * Releasing an aim launches the ball with the drag vector as its velocity in pixels per frame:
	 * a drag 40 pixels right and 60 up gives ballVX 40 and ballVY0 -60. The shot is counted unless
	 * the game is over.
	 */
	public void mouseReleased(MouseEvent e) {
		if(DragStart){
			DragStart = false;
			isIncSpin = false;
			ballVX = deltaX;
			ballVY0 = deltaY;
			if (!isGameOver) {
				numShoot++;
				percentGot = numSuccess * 100 / numShoot;
			}
			ballTime = 0;

			// The spin's sign is flipped according to which side of the centre the drag line
			// passed, relative to the launch direction.
			if(VecX != 0){
				if(VecX * ballVY0 < 0)
					ballSpin = -ballSpin;
			} else if(VecY * ballVX > 0){
				ballSpin = -ballSpin;
			}
			ballSV = 2. * pi * ballSpin * ballR / ballDivs;

			// The flight clock starts unless the ball was wedged.
			if(!ballMoving){
				ballMoving = true;
				if(ballCaught){
					ballCaught = false;
				} else {
					timeBMStart = System.currentTimeMillis();
				}
			}

			ballSetting = false;
			isGoal = false;
			isNetIn = false;
			isOctopus = false;
			// Clearing lastHit lets the new shot hit any surface, including the one it was resting
			// on.
			lastHit = 0;
		} else if(basketMove){
			// Finishing a basket move re-arranges the stage, saves the position and rebuilds the
			// backboard polygon for the next press.
			basketMove = false;
			stageArrange();
			setCookie();
			int[]  xx = { basketLeft + (int)(190 * expRatio), basketLeft + (int)(210 * expRatio),
			basketLeft + (int)(210 * expRatio), basketLeft + (int)(190 * expRatio) };
			int[] yy = { basketTop, basketTop,
			basketTop + (int)(187 * expRatio), basketTop + (int)(187 * expRatio) };
			polyBasket = new Polygon(xx, yy, 4);
		}
	}

	/**
	 * Checking fixed point puts the ball on the floor and rolls it back to the left wall.
	 * Unchecking ends the roll, and the ball continues under normal physics.
	 */
	public void itemStateChanged(ItemEvent e) {
		if(e.getSource() == chkSetBall){
			if(chkSetBall.getState()){
				ballCY = stageH -ballR;
				if(!ballMoving){
					ballMoving	= true;
					if(ballCaught){
						ballCaught = false;
					} else
					timeBMStart = System.currentTimeMillis();
				}
				ballSetting = true;
				
				isOctopus = false;
			
				ballVX = - 2. * pi * setBDA / ballDivs * ballR;
				ballSpin = - setBDA;
				ballSV = 2. * pi * ballSpin * ballR / ballDivs;
				c_FixedPoint = 1;
			} else {
				ballSetting = false;
				c_FixedPoint = 0;
			}
			setCookie();
		} else if(e.getSource() == chkBGM){
			if(chkBGM.getState()){
				if(isGameBegun){
					MidiEngine.play(1);
				}else if(!isBeginning && !isGameOver){
					MidiEngine.play(0);
				}
				isBGM = true;
				c_BGM = 1;
			} else {
				MidiEngine.stop();
				isBGM = false;
				c_BGM = 0;
			}
			setCookie();
		} else if(e.getSource() == chkSound){
			// The assignment inside the condition stores the checkbox state in isSound before it
			// is tested.
			if(isSound = chkSound.getState()){
				c_Sound = 1;
			} else {
				c_Sound = 0;
			}
			setCookie();
		}
		this.requestFocusInWindow();
	}

}
