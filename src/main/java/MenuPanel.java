/*
 * Runs the menu panel's screens and the NPC conversation box, choosing among them by the Chinese
 * name stored in state. These are status, skills, skill learning, items, shop buy and sell,
 * travel, map, quest log, help, about, the opening and ending scroll, and the talk box. setScreen
 * switches screens and prepares the text, list and scroll limits; handle maps key presses to
 * cursor moves and actions; update advances text scrolling and message timeouts; paint draws
 * whatever state names. wrapText splits text into lineOffsets entries that every text drawer reads
 * back. Quest progress lives in GameCanvas.stateFlags and questFlags, which getNpcSpeech seeds
 * from questData and resolveTask checks, rewards and clears.
 */
import engine.Layer;
import engine.Renderable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuPanel extends Layer implements Renderable
{
	/**
	 * One row per quest-giving NPC, indexed by NPC id minus 1; the row layout is traced where the
	 * table is built.
	 */
	public final int[][] questData;
	/**
	 * Index of the feedback message paint shows in red, or -1 for none; update clears it after 10
	 * ticks.
	 */
	private int messageCode;
	private Monster player;
	private Image portrait;
	private Image iconSheet;
	private Image itemIcons;
	private Image digitImage;
	/**
	 * Toggled 0/1 on each update so the skill-slot cursor blinks.
	 */
	private int blink;
	/**
	 * Pixel scroll position: horizontal for the one-line info text, vertical for the opening and
	 * ending text.
	 */
	private int scrollOffset;
	private final String[] locationTexts;
	/**
	 * Map rectangles as {x, y, width, height}, indexed by world level; drawMap scales them by 4/3.
	 */
	private int mapRegions[][];
	private int lineCount;
	/**
	 * Filled by wrapText: each entry packs a line's length in the high 16 bits and its start index
	 * in text in the low 16 bits.
	 */
	public int[] lineOffsets;
	public StringBuffer text;
	/**
	 * Selected list row; it also serves as the map's vertical scroll position and the first shown
	 * line of talk, help and quest text.
	 */
	private int selected;
	/**
	 * Selected column (hotbar slot or item button); the map uses it as horizontal scroll, and the
	 * talk box uses it as the portrait's x offset.
	 */
	private int cursorCol;
	/**
	 * Upper bound for selected on the current screen; resetList sets it to -1 when the list is
	 * empty.
	 */
	private int maxRow;
	private int maxCursorCol;
	/**
	 * Number of rows the cursor may move below scrollTop before the list scrolls.
	 */
	private int visibleRows;
	/**
	 * First list row drawn; kept between selected - visibleRows and selected.
	 */
	private int scrollTop;
	/**
	 * Name of the current screen; every dispatch compares it with equals, so an unknown name draws
	 * only the plain menu background.
	 */
	public String state = "";
	private int messageTimer;
	private int listHeight;
	/**
	 * Height of the scroll-bar thumb on list and quest screens, but a frame counter for the
	 * blinking marks in the talk box and on the map.
	 */
	private int animCounter;
	private final String[] screenTexts;
	/**
	 * Rows of the current item list as id << 16 | count; a 0 entry ends the list.
	 */
	private int[] listItems;
	/**
	 * Conversation pages, indexed by NPC id minus 1 and then by page.
	 */
	private final String[][] dialogues;
	/**
	 * Set when a conversation starts a quest, so that finishing the talk opens the quest screen.
	 */
	private boolean pendingQuest;
	/**
	 * Item ids sold in the shop: consumables 1–5, weapons in the 200s and armour in the 400s,
	 * matching the id / 200 category rule in useItem.
	 */
	private int[] shopItemIds;

	public MenuPanel(Monster player, String state, Image portrait, Image itemIcons, Image digitImage, Image iconSheet)
	{
		// The 176 and 204 passed here match the 176×204 clips that drawInfoText and drawHotbar
		// restore.
		super("PANEL", TYPE_CUSTOM, "PANEL", 176, 204, 4641, false);

		selected = 0;
		cursorCol = 0;
		scrollTop = 0;
		scrollOffset = 64;
		blink = 0;
		messageTimer = 0;

		// Fixed room for 50 wrapped lines; wrapText stops at the 51st through its catch.
		lineOffsets = new int[50];
		text = null;
		lineCount = 0;
		pendingQuest = false;
		shopItemIds = new int[]{1, 2, 3, 4, 5, 201, 206, 211, 216, 221, 226, 231, 236, 241, 246, 401, 406, 411, 416, 421, 426, 431, 436, 441, 446};

		// Scroll texts: index 0 opening, 1 ending, 2 help (setScreen appends more), 3 about.
		screenTexts = new String[]{
				"得天独厚的魔幻大陆特产的魔法水晶几乎能提供人们所需的一切，生活在这里的人们因此无忧无虑。但由于人们对魔法水晶的严重依赖造成了过度开采，终于有一天，地下界和地面世界的通道不慎被打通，穴居的地下生物大量涌出地面并控制了所有魔法水晶的采集。\n\n大陆居民的生活陷入前所未有的困境，这时拥有神圣战士血统的你挺身而出，为拯救大陆踏上征途。\n\n沉重艰难的使命，无休止的战斗，支持你一次次高举起手中宝剑的只有信念与勇气……\n",
				"在打败强大的梦魇女妖后，身负拯救魔幻大陆使命的你又将继续踏上征程，地下生物和地面人类的激烈冲突仍然在继续，\n\n远方等待着你的又将是怎样的命运？\n\n敬请期待:\n      《魔幻传说2》\n",
				"游戏介绍：\n这是一款动作角色扮演游戏，游戏充分突出了战斗策略性的乐趣和培养主角成长所带来满足感。\n操作说明：\n左软键表示确定，右软键表示取消。\n1-6数字键对应5种技能和血瓶的使用，技能与数字键的对应关系可以由玩家喜好来设定，设定方法是在右软键的技能菜单里上下选择要配置的技能，左右选择要配置到的位置。最开始只有一个技能，默认对应数字键1，战斗中成功击中敌人可获得怒值，怒值决定技能的释放。\n武器防具装备方法:选择要装备对象然后按左软键确认即可。\n长老处学技能，商人处出售生命药水和武器防具，买了药水记得配置到快捷栏6中，配置方法同技能配置，在生命告急时按数字键6就可以加血，加血是少量持续性的，不要到最危险才喝，否则仍可能然死亡。\n",
				"\n  《魔幻传说》V1.0\n\n  星辰游戏荣誉出品\n  监制：林一\n  策划：周二\n  程序：吴三、郑  四\n  美术：赵五、陈六\n\n"
		};
		locationTexts = new String[]{
				"魔幻大陆最南端有一个偏远的村庄，这里诞生过一位英勇、伟大的圣战士，这里也是你出生和成长的地方哦。\n", "这是美丽的战神村西北部的小镇，盛产各种来自耳语森林里的野味，村民多靠打猎为生。\n",
				"占据了天时、地利、人和的人类驻扎地，盛产矿石，在这里聚集了全世界顶级的铁匠精雕细琢的打造兵刃。\n", "从战村前往内陆的最北要塞，是最重要交通枢纽，南大陆依赖它多次成功的抵御了地下生物的侵袭。\n"
		};
		// A message packs NPC id << 16 | page; getNpcSpeech reads page p from index p - 1, while
		// setContent's non-NPC path uses the low half as a zero-based index.
		dialogues = new String[][]{
				{"最近总是暴雨连连，土地温热、潮湿，大陆上的魔物就像上了瘾似的大量繁衍，毫不顾忌计划生育的管制。现在就连村口都有一些小怪物出没，它们最爱欺负没长牙的小孩和拄拐杖的老婆婆，你发发好心帮大家赶走这些讨厌小家伙吧。\n"},
				{"战神村这么偏远地方都会遭到魔物百折不挠的猛烈侵袭，不知道中部地区怎么样了。我这有一封信能否帮我带给北郡的长老，告诉他战神村目前的情况，希望他有办法解决目前的危机。\n"},
				{"我悄悄地告诉你，我在做一个秘密的试验，用一种神奇药水加上一些20级魔物的心脏，然后用一只水晶试管合成就好了。你能帮我找来这两样物品吗？我将把试验成果赠送给你.\n",
						"看！太漂亮了，每次看见它梦幻般的光芒我就会觉得全身毛孔迅速扩张，有一种不知名的力量感动着我，我无法自拔。这样下去可不行，我看还是把它给你好了，我们不能总是对魔幻水晶完全依赖。\n"},
				{"魔幻大陆的治安好像越来越差了，森林里荒野中到处有妖怪猛兽出没，正所谓乱世出英雄，英雄就一定要有利器防身，如果你能带来5块赤铜矿，3块魔法水晶，我就为你打造一把不错的剑，佣金、官税全免。\n"},
				{"号外！号外！今早从黑铁要塞那边发来紧急求助公文，最北边的沙漠里出现了一系列的麻烦，需要真正的勇士迅速前去解决，假的勇士就不要去冒充了，会坐牢的！你愿意承担这一重任吗？我相信你的勇气和实力！如果决定前往的话，到了黑铁要塞可以先找一下导师，他能给你额外的帮助。\n"},
				{"哇！你真是个幸运指数顶级高的人，来！我给你八卦一下，你知道吗？来黑铁要塞的必经之路热风沙漠里游荡着多DNA突变的黑法师，即使他们死了，机体仍然可以活动，他们让沙漠里充满了邪恶并且恐怖的黑暗气息。如果你能让这些变种的地底生物老实点儿就好了。\n"},
				{"神仙？妖怪？差点被你吓死，你怎么和哪魔鬼长得一模一样！？他原本和你一样是个年轻冲动的年轻人，为了拯救大陆被黑暗吞噬，结果变得非人非魔，恐怖至极，你能帮助我们打败他吗？\n",
						"警告你！到此为止了，挂着虚伪正义嘴脸的家伙，不会再让你前进一步了，我不会让你伤害到梦魇公主的。\n",
						"哈哈……哈， 我终…终于等到这一天了，梦魇公主将轻吻我的额头、永远拥我入怀，那是我梦寐的命运归宿，我将获得永恒的喜悦和欢乐。你看到了吗？梦魇公主在天际露出了迷人微笑……\n"},
				{"勇敢的人啊~长得真是标志，我喜爱美好的事物，对！我就是战斗导师，下面我将教你一些生存法则和成长技巧。\n方向键是控制四方向行走的，现在听我口令，向前、向后、向左、向右各走两步。\n",
						"很好~现在继续训练。按左软键，记住里面有些什么内容，很多内容在今后的战斗生涯中都非常重要。\n",
						"不错哦~你是最棒的！我们继续。按右软键，记住里面有些什么内容，很多内容在今后的战斗生涯中都非常重要。\n",
						"你是个小天才，让我们继续。药水是战斗中十分重要的物品，如果方便的话最好随身携带，可以恢复你的生命哦，在你的物品选项中按方向上、下健找到它，按左软键把它设置到快捷栏中，然后按数字键6使用。药水有持续性效果，所以不要在最危险的时候才用，否则有可能救不了你的命哦。\n",
						"做得好。武器和防具在战斗中的意义也是十分重大的，现在把物品中的短剑和布衬衫分别按左软键装配好。\n",
						"好样儿的，接下来我要告诉你如何使用战斗技能，在技能选项中找到雷霆一击这个技能把他装配到快捷栏中1的位置上，按方向键上下寻找，按方向键左右选择要设置到的位置，确定后按左软键装配。\n",
						"你做得真好，现在你可以很方便的使用技能了。在战斗中，当你接触敌人时就会开始攻击，从攻击中可以获得怒值，在怒值达到技能要求就可以按对应数字键施放技能了。好了，我能告诉你的暂时就这么多，现在你可以先到村里商人那里去一下，她似乎有事需要你帮助。\n",
						"小手别乱动~只需要按方向键就可以移动了.不要按其他键\n",
						"我亲爱的勇士.是按左软键哦..别按错\n",
						"英雄~是按右软键哦..别按错\n", "按左软键就可以配置药水了\n", "上、下键控制选框的移动,按左软键就可以把选框中的装备给装备上了\n",
						"上、下键选择技能,左、右键选择要装备到快捷栏的位置,按左软件装配.别按错了哦\n"},
				{"呜呜呜……你见过我丈夫吗？那天他去耳语丛林打猎后就没回来，不知道是不是被怪物给蒸来吃了…呜呜呜我该怎么办啊，你能帮我找回我的丈夫吗？\n",
						"你要带走这家伙？不行，他到我们的地盘上偷猎动物，知道吗？偷猎是要坐牢的！我们不能就这样放走他，除非你能打败我们，我们就饶了他。\n"},
				{"是恩怨清算的时候了，刚刚收到北郡长老发来的电报，原来是梦魇女妖在幕后操纵这一切，击败她以后就能把所有的地底生物赶回老家去！我们就可以开香槟庆祝了！\n",
						"动作真是慢，终于来到这里了，已经等了你很久很久了。你的实力和勇气，让我无比倾慕，我和父亲大人都深信唯有你这样充满力量和智慧的人才有可能终结地上界和地下界这延续的纷争，也唯有我们两人携手，事情才可能得到完美的解决。不要犹豫了，我明白你心底的所谓的正义感太根深蒂固了，但你们的所谓正义是什么？是用我们族人的皮做成的软甲？还是用我们族人心脏做成的药水？这世界的一切谁规定原属于谁？你所做的一切真的正确吗？你坚持的所谓正义真的不容置疑吗？贪婪虚伪的地面人不值得你去保护，来我的怀抱里吧，在这里你将找到永恒的喜悦和欢乐！再也没有痛苦和迷惑，不要试图反抗，反抗没有用的，哈哈哈哈\n",
						"父亲大人，你看到了吗？贪婪愚蠢的地面人根本没有任何的忏悔，不要犹豫了，全面进攻地面世界吧！！\n"}
		};

		// Values are written as tile counts times 3; for example, region 2 is 25×25 tiles starting
		// at (159, 240).
		mapRegions = new int[][]{
				{159, 351, 20 * 3, 8 * 3},
				{159, 315, 20 * 3, 12 * 3},
				{159, 240, 25 * 3, 25 * 3},
				{99, 225, 20 * 3, 30 * 3},
				{54, 270, 15 * 3, 15 * 3},
				{0, 210, 30 * 3, 20 * 3},
				{39, 150, 20 * 3, 20 * 3},
				{99, 198, 20 * 3, 9 * 3},
				{99, 165, 20 * 3, 11 * 3},
				{99, 150, 20 * 3, 5 * 3},
				{159, 165, 25 * 3, 20 * 3},
				{159, 75, 20 * 3, 30 * 3},
				{114, 75, 15 * 3, 15 * 3},
				{24, 75, 30 * 3, 20 * 3},
				{24, 0, 25 * 3, 25 * 3}
		};
		// Each row holds the following. [0] is the quest type: 1 kill, 2 collect, 3 visit pages.
		// [1] and [2] are goals: kill and collect goals pack id << 16 | count, while type 3 uses
		// the first and final page. [3] packs the two monster levels shown on the quest screen.
		// [4] packs gold << 16 | experience. [5] packs the reward item id << 16. For example, row
		// 0 asks for 8 of monster 1 and 6 of monster 2, at levels 1 and 4, and pays 50 gold and
		// 110 experience.
		questData = new int[][]
				{
						{1, 1 << 16 | 8, 2 << 16 | 6, 1 << 16 | 4, 50 << 16 | 110, 0},
						{3, 1, 2, 0, 100 << 16 | 350, 0},
						{2, 603 << 16 | 7, 604 << 16 | 1, 20 << 16 | 99, 3200, 0},
						{2, 601 << 16 | 5, 602 << 16 | 3, 28 << 16 | 30, 4100, 235 << 16},
						{3, 1, 2, 0, 1000 << 16, 0},
						{1, 3 << 16 | 8, 3 << 16 | 6, 46 << 16 | 49, 6000 << 16 | 12000, 0},
						{1, 7 << 16 | 1, 0, 49 << 16, 3000 << 16 | 8500, 0},
						{3, 0, 0, 0, 0, 0},
						{3, 1, 3, 0, 3800, 0},
						{1, 8 << 16 | 1, 0, 65 << 16, 2000 << 16 | 26000, 0},
				};

		// -1 means no feedback message is showing.
		messageCode = -1;

		this.player = player;
		this.portrait = portrait;
		this.itemIcons = itemIcons;
		this.digitImage = digitImage;
		this.iconSheet = iconSheet;

		// The font must exist before setScreen, because wrapText measures text with it.
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

		// Runs last because setScreen reads player, the texts and the font assigned above.
		setScreen(state);
	}

	public void paint(Graphics g2d)
	{
		// The talk, scroll and help screens paint on their own; all other states share the black
		// bordered background below.
		if ((state.equals("交谈")))
		{
			drawDialogueBox(g2d);
		}
		else if ((state.equals("开场")) || (state.equals("结束")) || (state.equals("关于")))
		{
			drawStory(g2d);
		}
		else if ((state.equals("帮助")))
		{
			drawHelp(g2d);
		}
		else
		{
			/*	画菜单界面背景 */
			g2d.setColor(0x000000);
			g2d.fillRect(0, 0, clipWidth, clipHeight);
			g2d.setColor(0xfff200);
			g2d.drawRect(0, 0, clipWidth - 1, clipHeight - 1);
			g2d.drawString("返回", clipWidth - 4, clipHeight - 4, Graphics.RIGHT | Graphics.BOTTOM);

			/*	画地图 */
			if ((state.equals("地图")))
			{
				drawMap(g2d);
			}

			/*	画界面内容 */
			if ((state.equals("状态")))
			{
				drawStatus(g2d);
			}
			else if ((state.equals("技能")) || (state.equals("学习")))
			{
				drawSkillList(g2d);
			}
			else if ((state.equals("物品")) || (state.equals("买")) || (state.equals("卖")))
			{
				drawItemList(g2d);
			}
			else if ((state.equals("传送")))
			{
				drawTravel(g2d);
			}
			else if ((state.equals("任务")))
			{
				// The quest log draws seven wrapped lines starting at selected, below a frame and
				// a scroll bar.
				drawFrame(g2d, 1, 1, 174, 179, 2, 3);
				g2d.setColor(0xffff00);
				g2d.drawString("当前任务:", 20, 14, Graphics.TOP | Graphics.LEFT);

				drawScrollBar(g2d, 158, 30);

				g2d.setColor(0x00ff00);
				for (int row = selected; ((row < (selected + 7)) && (row < lineCount)); ++row)
				{
					try
					{
						// Unpacks a lineOffsets entry: the low half is the start index, and start
						// plus the high half is the end index.
						g2d.drawString(
								text.toString().substring(lineOffsets[row] & 0xffff, ((lineOffsets[row] >> 16) + (lineOffsets[row] & 0xffff))),
								19, 40 + (row - selected) * font.getHeight(),
								Graphics.TOP | Graphics.LEFT);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}

				g2d.setColor(0xffff00);
				if (state.equals("任务"))
				{
					g2d.drawString("放弃", 4, clipHeight - 4, Graphics.BOTTOM | Graphics.LEFT);
				}
			}
			/*
			 *显示消息
			 */
			String message = "";
			// The codes match the return values of addItem plus the ones handle and useItem set.
			switch (messageCode)
			{
				case 7:
					message = "已售出";
					break;
				case 0:
					message = "购买成功";
					break;
				case 1:
					message = "物品已满";
					break;
				case 6:
					message = "装配成功";
					break;
				case 5:
					message = "装备成功";
					break;
				case 4:
					message = "金钱不足";
					break;
				case 3:
					message = "无法装备";
					break;
				case 2:
					message = "物品栏已满";
					break;
				default:
					break;
			}
			// The message is drawn over the list until update's timer resets messageCode.
			if (messageCode != -1)
			{
				g2d.setColor(0xff0000);
				g2d.drawString(message, 10, 120, Graphics.TOP | Graphics.LEFT);
			}
		}
	}




	public void release()
	{
		// Drops the references to the player, list and images so the panel holds none of them
		// after release.
		player = null;
		state = null;
		listItems = null;
		iconSheet = null;
		itemIcons = null;
		portrait = null;
		itemIcons = null;
		digitImage = null;
	}

	public int handle(int keyCode, int gameAction)
	{
		System.out.println("menu panel keycode = " + keyCode);

		if (state.equals("交谈"))
		{
			// A page shows three lines. Adding 2 here and 1 more through the -6 down case below
			// advances a full page. With maxRow 7, presses move selected 0→3, then 3→6, and the
			// third press reaches 8 ≥ 6 and ends the talk.
			selected += 2;
			// Reaching the last page either opens the newly accepted quest on the quest screen or
			// is turned into the right soft key, so the caller gets 1.
			if (selected >= maxRow - 1)
			{
				if (pendingQuest)
				{
					selected = 0;
					scrollTop = 0;
					setScreen("任务");
					pendingQuest = false;
					show(true, 1);
					return 0;
				}

				keyCode = GameCanvas.KEY_SOFT_RIGHT;
			}
			else
			{
				// -6 reuses the down-key case, which adds the third row of the page and clamps to
				// maxRow.
				keyCode = -6;
			}
		}
		else if (state.equals("关于"))
		{
			// Any key on the about screen acts as the right soft key and returns 1.
			keyCode = GameCanvas.KEY_SOFT_RIGHT;
		}

		if (!(state.equals("开场")) && !(state.equals("结束")))
		{
			// Restarts the info-text scroll from mid-panel after each key; the opening and ending
			// keep their vertical scroll.
			scrollOffset = clipWidth / 2;
		}

		switch (keyCode)
		{
			// On the ending screen this key does nothing and handle returns 0, so the ending can
			// only close through update.
			case GameCanvas.KEY_SOFT_RIGHT:
				if (!state.equals("结束"))
				{
					return 1;
				}
				break;

			// Up: -1 or the MIDP code for the 2 key (50). It clamps at row 0 and pulls scrollTop
			// up with the cursor.
			case -1:
			case 50:
				--selected;
				if (selected < 0)
				{
					selected = 0;
				}
				if (selected < scrollTop)
				{
					scrollTop = selected;
				}
				refreshContent();
				break;

			// Down: -6 or the code for the 8 key (56). It clamps to maxRow, or to 0 when the list
			// is empty and maxRow is -1.
			case -6:
			case 56:
				++selected;
				if (selected > maxRow)
				{
					selected = (maxRow > 0) ? maxRow : 0;
				}
				// Keeps at most visibleRows rows between scrollTop and the cursor; for example,
				// with visibleRows 2, selected 5 gives scrollTop 3.
				if (selected > scrollTop + visibleRows)
				{
					scrollTop = selected - visibleRows;
				}
				refreshContent();
				break;

			// Left: -2 or the code for the 4 key (52), clamped at column 0.
			case -2:
			case 52:
				--cursorCol;
				if (cursorCol < 0)
				{
					cursorCol = 0;
				}
				break;

			// Right: -5 or the code for the 6 key (54), clamped at maxCursorCol.
			case -5:
			case 54:
				++cursorCol;
				if (cursorCol > maxCursorCol)
				{
					cursorCol = maxCursorCol;
				}
				break;

			case GameCanvas.KEY_SOFT_LEFT:
			case -20:
				// Skill rows 1 and 6 and unlearned skills cannot be placed on the hotbar.
				if (state.equals("技能") && selected != 1 && selected != 6 && player.skills[selected].level > 0)
				{
					// A slot packs the digit character for its key (0x31 is '1') in the high half
					// and the skill index in the low half. For example, skill 3 in column 2 stores
					// 0x33 << 16 | 3.
					player.skillSlots[cursorCol] = (0x31 + cursorCol) << 16 | selected;
					// Empties any other slot that holds the same skill, so a skill sits in one
					// slot at a time.
					for (int k = 0; k < 5; ++k)
					{
						if ((player.skillSlots[k] & 0xffff) == selected && k != cursorCol)
						{
							player.skillSlots[k] = 0;
						}
					}
				}
				else if (state.equals("学习"))
				{
					// The upgrade decides for itself whether level and gold allow it;
					// refreshContent then reloads the effect text for the new level.
					player.skills[selected].tryUpgrade(player);
					refreshContent();
				}
				else if (state.equals("物品"))
				{
					useItem();
				}
				else if (state.equals("卖"))
				{
					if ((player.inventory[selected] & 0xffff) != 0)
					{

						// The sell price is the same value drawItemList shows
						// with "$" on the sell screen.
						player.gold += player.skills[0].getSellPrice(player.inventory[selected] >> 16);
						// Decrementing the packed value lowers only the count in the low half, so
						// 206 << 16 | 2 becomes 206 << 16 | 1.
						--player.inventory[selected];
						if ((player.inventory[selected] & 0xffff) == 0)
						{
							// When the last unit is sold, the entry is removed and the list
							// rebuilt, which moves the cursor back to row 0.
							player.removeItem(player.inventory[selected] >> 16);
							resetList();
							refreshContent();
						}
						messageCode = 7;
					}
				}
				else if (state.equals("买"))
				{
					// Gold is checked before addItem and deducted only when addItem returns 0; any
					// other return code becomes the message shown.
					if (player.gold >= player.skills[0].getItemPrice(listItems[selected] >> 16))
					{
						messageCode = player.addItem(listItems[selected] >> 16);
						if (messageCode == 0)
						{
							player.gold -= player.skills[0].getItemPrice(listItems[selected] >> 16);
						}
					}
					else
					{
						messageCode = 4;
					}
				}
				else if ((state.equals("传送")))
				{
					// A stage is travelable when its low half is nonzero, it is not the current
					// world level, and the player has level × 10 gold. At level 5 it costs 50
					// gold.
					if ((MapMenu.stageFlags[selected] & 0xffff) != 0 && MapMenu.stageFlags[selected] >> 16 != Monster.world.level && player.gold >= (player.level * 10))
					{
						player.gold -= (player.level * 10);
						// Returns 1000 plus the stage number, so stage 3 yields 1003; this keeps
						// travel results apart from 0 and 1.
						return (MapMenu.stageFlags[selected] >> 16) + 1000;
					}
				}
				else if (state.equals("任务"))
				{
					// Abandoning the quest clears all quest state; setScreen rebuilds the log,
					// which then shows no quest.
					for (int i = 0; i < GameCanvas.stateFlags.length; ++i)
					{
						GameCanvas.stateFlags[i] = 0;
					}
					setScreen("任务");
				}
				break;
		}

		// Marks the panel for redraw after any key that did not return earlier.
		show(true, 1);

		return 0;
	}

	/**
	 * Draws text as one line inside a 156×20 clip, slid left by scrollOffset.
	 */
	private void drawInfoText(Graphics g2d, int posX, int posY)
	{
		/*	画物品说明 */
		g2d.setColor(0xffffff);
		try
		{
			g2d.setClip(posX, posY, 156, 20);
			// The x position starts at the panel's right edge and moves left as update raises
			// scrollOffset. For posX 10 it starts at x 166, and 50 updates of 3 pixels later the
			// text starts at x 16.
			g2d.drawString(text.toString(), 176 - posX - scrollOffset, posY, Graphics.LEFT | Graphics.TOP);
			// Restores the full-panel clip that the other drawers expect.
			g2d.setClip(0, 0, 176, 204);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Draws a frame from 17-pixel iconSheet cells: four corners, four orange edge lines, margin
	 * ornaments on the top and bottom edges and segSize ornaments on the left and right.
	 */
	private void drawFrame(Graphics g2d, int posX, int posY, int width, int height, int margin, int segSize)
	{
		final int decorSize = 17;

		int xOffset = posX;
		int yOffset = posY;

		g2d.setColor(0xff9a32);

		/*	画四个角 */
		g2d.setClip(xOffset, yOffset, decorSize, decorSize);
		// Cell 0 of iconSheet is the top-left corner.
		g2d.drawImage(iconSheet, xOffset, yOffset, Graphics.LEFT | Graphics.TOP);

		xOffset += width - decorSize;
		g2d.setClip(xOffset, yOffset, decorSize, decorSize);
		// Cell 1 is the top-right corner.
		g2d.drawImage(iconSheet, xOffset - decorSize, yOffset, Graphics.LEFT | Graphics.TOP);

		yOffset += height - decorSize;
		g2d.setClip(xOffset, yOffset, decorSize, decorSize);
		// Cell 3 is the bottom-right corner.
		g2d.drawImage(iconSheet, xOffset - decorSize * 3, yOffset, Graphics.LEFT | Graphics.TOP);

		xOffset = posX;
		g2d.setClip(xOffset, yOffset, decorSize, decorSize);
		// Cell 2 is the bottom-left corner.
		g2d.drawImage(iconSheet, xOffset - decorSize * 2, yOffset, Graphics.LEFT | Graphics.TOP);

		g2d.setClip(0, 0, clipWidth, clipHeight);

		/*	画四条边 */
		xOffset = posX + decorSize;
		// The edge lines run between the corner cells, inset a few pixels from the frame border.
		yOffset = posY + 3;
		g2d.drawLine(xOffset, yOffset, xOffset + (width - decorSize * 2), yOffset);

		yOffset = posY + height - 4;
		g2d.drawLine(xOffset, yOffset, xOffset + (width - decorSize * 2), yOffset);

		xOffset = posX + 2;
		yOffset = posY + decorSize;
		g2d.drawLine(xOffset, yOffset, xOffset, yOffset + (height - decorSize * 2));

		xOffset = posX + width - 4;
		g2d.drawLine(xOffset, yOffset, xOffset, yOffset + (height - decorSize * 2));

		/*	画边框上的小图标 */
		for (int seg = 0; seg < 2; ++seg)
		{
			// Spaces the ornaments evenly. For width 174 and margin 2, xRatio is 58 and the cell-4
			// ornaments sit at posX + 50 and posX + 100; seg 0 draws the top edge and seg 1 the
			// bottom.
			final int xRatio = width / (margin + 1);
			for (int col = 0; col < margin; ++col)
			{
				xOffset = posX + (col + 1) * (xRatio - decorSize / 2);
				yOffset = posY - 5 + ((height - 7) * seg);

				g2d.setClip(xOffset, yOffset, decorSize, decorSize);
				g2d.drawImage(iconSheet, xOffset - decorSize * 4, yOffset, Graphics.LEFT | Graphics.TOP);
			}

			final int yRatio = height / (segSize + 1);
			for (int row = 0; row < segSize; ++row)
			{
				// seg 0 puts the cell-5 ornaments on the left edge, and seg 1 puts them width - 6
				// pixels to the right.
				xOffset = posX - 6 + ((width - 6) * seg);
				yOffset = posY + (row + 1) * (yRatio - decorSize / 2);

				g2d.setClip(xOffset, yOffset, decorSize, decorSize);
				g2d.drawImage(iconSheet, xOffset - decorSize * 5, yOffset, Graphics.LEFT | Graphics.TOP);
			}
		}

		g2d.setClip(0, 0, clipWidth, clipHeight);
	}

	/*
	 *显示快捷图标条
	 */
	public static void drawHotbar(Graphics g2d, int posX, int posY, Monster man, Image iconImage, Image digitImage, Image cornerImage, boolean drawBackground)
	{
		// Draws five skill slots and a potion slot, each 24 pixels wide with a 1-pixel gap, plus a
		// digit tab above each slot; the in-game background is optional.
		final int sizeX = 24;
		final int sizeY = 24;
		final int paddingX = 1;
		final int paddingY = 0;
		final int availWidth = 176;
		final int availHeight = 204;

		int xOffset;
		int yOffset;
		// The clip starts as the whole 176×204 panel, so a small clip left by an earlier drawer
		// cannot hide the bar.
		g2d.setClip(0, 0, availWidth, availHeight);
		if (drawBackground)
		{
			g2d.setColor(0x6dcff6);
			g2d.fillRect(0, 170, 176, 33);

			g2d.setClip(0, 170, 6, 6);
			// The four 6×6 rounded corners are cut from cornerImage starting 187 pixels in.
			g2d.drawImage(cornerImage, -187, 170, Graphics.LEFT | Graphics.TOP);
			g2d.setClip(availWidth - 6, 170, 6, 6);
			g2d.drawImage(cornerImage, availWidth - 12 - 187, 170, Graphics.LEFT | Graphics.TOP);
			g2d.setClip(0, availHeight - 6, 6, 6);
			g2d.drawImage(cornerImage, -187, availHeight - 12, Graphics.LEFT | Graphics.TOP);
			g2d.setClip(availWidth - 6, availHeight - 6, 6, 6);
			g2d.drawImage(cornerImage, availWidth - 12 - 187, availHeight - 12, Graphics.LEFT | Graphics.TOP);
			g2d.setClip(0, 0, availWidth, availHeight);

			g2d.setColor(0x000000);
			g2d.drawLine(5, 172, 172, 172);
			g2d.drawLine(5, 205, 172, 205);
			g2d.drawLine(5, 203, 172, 203);
			g2d.drawLine(2, 175, 172, 175);
			g2d.drawLine(0, 174, 0, 200);
			g2d.drawLine(2, 174, 2, 200);
			g2d.drawLine(175, 174, 175, 200);
			g2d.drawLine(173, 174, 173, 200);

			g2d.setColor(0xffcc00);
			g2d.drawLine(5, 171, 172, 171);
			g2d.drawLine(5, 202, 172, 202);
			g2d.drawLine(1, 176, 1, 200);
			g2d.drawLine(174, 176, 174, 200);
		}

		/*	画快捷条 */
		for (int slot = 0; slot < 5; ++slot)
		{
			if (man.skillSlots[slot] != 0)
			{
				System.out.println(man.skillSlots[0] & 0xffff);
				int index = man.skillSlots[slot] & 0xffff;
				// Skill icons start at cell 4 of iconImage, so skill 0 is drawn from x offset 96.
				index += 4;

				// Slot x is posX + 25 × slot, so slot 3 starts 75 pixels right of posX.
				xOffset = posX + slot * sizeX + slot * paddingX;
				yOffset = posY + paddingY;

				g2d.setClip(xOffset, yOffset, sizeX, sizeY);
				g2d.drawImage(iconImage, xOffset - index * sizeX, yOffset, Graphics.LEFT | Graphics.TOP);
			}
			else
			{
				g2d.setClip(0, 0, availWidth, availHeight);
				g2d.setColor(0x603913);

				xOffset = posX + slot * sizeX + slot * paddingX;
				yOffset = posY + paddingY;

				g2d.drawRect(xOffset, yOffset, sizeX - 1, sizeY - 1);
				g2d.setColor(0xFFFF00);
				g2d.fillRect(xOffset + 1, yOffset + 1, sizeX - 2, sizeY - 2);
			}
		}

		/*	画药水 */
		final int potionSlot = 5;
		g2d.setClip(posX + potionSlot * sizeX + potionSlot * paddingX, posY + paddingY, sizeX, sizeY);

		xOffset = posX + potionSlot * sizeX + potionSlot * paddingX;
		yOffset = posY + paddingY;

		if (man.skillSlots[potionSlot] != 0)
		{
			// Any filled potion slot shows cell 0 of iconImage, the consumable icon.
			g2d.drawImage(iconImage, xOffset, yOffset, Graphics.LEFT | Graphics.TOP);
		}
		else
		{
			g2d.setColor(0x603913);
			g2d.drawRect(xOffset, yOffset, sizeX - 1, sizeY - 1);
			g2d.setColor(0x0099FF);
			g2d.fillRect(xOffset + 1, yOffset + 1, sizeX - 2, sizeY - 2);
		}

		/*	画快捷条上方的小点 */
		final int w = 5;
		final int h = 7;

		// Each tab shows a 3×5 window on digitImage, with glyph col + 1 of a strip of 3-pixel
		// glyphs; for col 2 the window covers strip columns 9 to 11.
		for (int col = 0; col < man.skillSlots.length; ++col)
		{
			g2d.setClip(25 * col + 15, posY, 5, 7);

			xOffset = 25 * col + 15;
			yOffset = posY;

			g2d.setColor(0x000000);
			g2d.fillRect(xOffset, yOffset, w, h);
			g2d.setClip(xOffset + 1, yOffset + 1, 3, 5);
			g2d.drawImage(digitImage, 25 * col + 15 + 1 - (col + 1) * 3, posY + 1, Graphics.TOP | Graphics.LEFT);
		}

		g2d.setClip(0, 0, availWidth, availHeight);
	}

	/**
	 * Draws a track listHeight + 2 pixels tall; the thumb is animCounter pixels tall and moves
	 * down by animCounter for each scrollTop step.
	 */
	private void drawScrollBar(Graphics g2d, int posX, int posY)
	{
		g2d.setColor(0xFFFFFF);
		g2d.drawRect(posX, posY, 6, listHeight + 1);

		g2d.setColor(0x00ff00);
		// With 10 items, animCounter is 75 / 7 = 10, so scrollTop 3 places the thumb 31 pixels
		// down. Once the thumb would pass the track or the last row is selected, it is pinned to
		// the bottom.
		if ((scrollTop * animCounter + 1 <= listHeight - animCounter) && selected != maxRow)
		{
			g2d.fillRect(posX + 1, posY + 1 + scrollTop * animCounter, 5, animCounter);
		}
		else
		{
			g2d.fillRect(posX + 1, posY + listHeight - animCounter + 1, 5, animCounter);
		}
	}

	/**
	 * Draws the 63-pixel talk box at the bottom of the panel: three lines of wrapped text, a
	 * blinking arrow and the speaker portrait.
	 */
	private void drawDialogueBox(Graphics g2d)
	{
		final int boxHeight = 63;
		g2d.setClip(0, clipHeight - boxHeight, clipWidth, boxHeight);

		g2d.setColor(0x1a1364);
		g2d.fillRect(0, clipHeight - boxHeight, clipWidth, boxHeight);

		g2d.setColor(0xFFFF00);
		g2d.drawRect(0, clipHeight - boxHeight, clipWidth - 1, boxHeight - 1);

		try
		{
			g2d.setColor(0xffffff);
			final int linesPerPage = 3;
			// Shows lines selected to selected + 2, stopping at maxRow on the last page.
			for (int i = 0; (i < linesPerPage) && (selected + i < maxRow); ++i)
			{
				// The three lines are centred vertically in the box, one font height plus 1 pixel
				// apart.
				g2d.drawString(
						text.toString().substring(lineOffsets[selected + i] & 0xffff, (lineOffsets[selected + i] >> 16) + (lineOffsets[selected + i] & 0xffff)),
						26, clipHeight - boxHeight + (boxHeight - linesPerPage * font.getHeight() + 2) / 2 + i * (font.getHeight() + 1),
						Graphics.TOP | Graphics.LEFT);
			}

			// Here animCounter is a frame count: the arrow shows on counts 5 to 11 and is hidden
			// on 1 to 4.
			if (++animCounter >= 5)
			{
				g2d.setColor(0x00ff00);
				g2d.fillArc(clipWidth - 12, clipHeight - 8, 7, 6, -360, -180);
				if (animCounter > 10)
				{
					animCounter = 0;
				}
			}

			g2d.setClip(1, clipHeight - boxHeight - 1, 22, boxHeight - 2);

			// data is the portrait image stored by setContent; cursorCol holds the x offset
			// setContent received, which picks a face from the image inside the 22-pixel clip.
			g2d.drawImage((Image) data, -cursorCol, clipHeight - boxHeight / 2, Graphics.LEFT | Graphics.VCENTER);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Returns the thanks shown when an NPC's quest completes, keyed by NPC id; ids without a case,
	 * such as 8, get an empty string.
	 */
	private String getStoryText(int npcMessage)
	{
		String text = "";

		switch (npcMessage)
		{
			case 0:
				text = "";
				break;

			case 1:
				text = "哈哈，看着那些怪物被杀得尸横遍野真是痛快啊，你充分显示了你的实力，现在我对魔幻大陆的未来充满了信心！\n";
				break;

			case 2:
				text = "嘿！谢谢你，你带来了我的信件，哦？是特快专递？嗯 ……看来魔幻大陆已经到最危险的时刻了，地底生物和大陆居民的冲突日益激烈，这一切的根源到底是什么呢？我需要好好思考一下了……\n";
				break;

			case 3:
				text = "啊，太好了!来的正是时候。有了这两样东西，神奇药水就研制成功了。为感谢你的帮助请服下它吧\n";
				break;

			case 4:
				text = "这是我这辈子的精华之作，你拿着它吧，你是它理所当然的主人，为拯救魔幻大陆努力战斗吧！打仗你去！体力活我来！\n";
				break;

			case 5:
				text = "勇士！整个黑铁要塞的人们因为你的到来而欢腾，你看，他们都快疯了！你一定就是能够拯救大陆命运的人，现在让我先激发出你的潜力吧。\n";
				break;

			case 6:
				text = "感谢你的帮助，商路重新开通了，村里的孩子们又有了新鲜的能源，我真是说不出的开心，是你给了我们幸福生活，你知道吗？你很伟大！\n";
				break;

			case 7:
				text = "这真是个悲剧……但他很幸运，不是吗？因为你给了他新的生命，你拯救了他的灵魂，把他从罪恶的深渊里解脱出来。你要继续相信自己、继续保持一颗坚定正直的心，不要被黑暗所蒙蔽。\n";
				break;

			case 9:
				text = "真是见鬼，没有了魔法水晶，想打点猎物度日都成问题，森林里满是地底怪物，我们该怎样活下去啊！？难不成要我们抱着怪物啃！？不管怎样，感谢大神，是您救了我，这些灰巨人刚给我了洗澡准备把我做成肉汤，现在我可以自己走回去了，嘻嘻，它们把我洗得真干净，好香呀！愿大神保佑你，勇士。\n";
				break;

			case 10:
				text = "你说什么？梦魇女妖是地下界的公主？地下生物将展开全面进攻？她想掠夺土地？地价越来越高？这实在太严重了！看来如果处理不慎，魔幻大陆将要面临一场最猛烈的血雨腥风。化解这场危机全靠你了，这不仅需要勇气还需要智慧，勇士！前进、前进、前进进！\n";
				break;

			default:
				break;
		}

		return text;
	}

	/**
	 * Returns the quest-log heading for an NPC id, with its goals, hints and rewards; ids without
	 * a case give an empty string.
	 */
	private String getTaskText(int taskNpcId)
	{
		String text = "";

		switch (taskNpcId)
		{
			case 0:
				text = "";
				break;

			case 1:
				text = "斩妖除魔\n\n任务要求：杀死8只1级豆豆怪,6只4级血蝙蝠,然后返回战神村商人处复命\n\n任务帮助：从战神村口到黑色荒地上到处是魔物\n\n任务奖励：50金币    110经验\n";
				break;

			case 2:
				text = "长老的信\n\n任务要求：带一封信给北郡长老\n\n任务帮助：看右软键菜单中的地图可找到北郡的位置\n\n任务奖励：100金币    350经验\n";
				break;

			case 3:
				text = "生命之水\n\n任务要求：取得7颗20级魔物的心脏   1只水晶试管，然后交给北郡商人。\n\n任务帮助：一些20级魔物在耳语丛林中游荡    水晶试管在雷霆部落出现过\n\n任务奖励： 3200经验  活力药水\n\n";
				break;

			case 4:
				text = "神兵利刃\n\n任务要求： 5块赤铜矿，3块魔法水晶\n\n任务帮助：28级魔物一般带有赤铜矿  30级魔物偶尔带有魔幻水晶\n\n任务奖励：水晶剑+4    4100经验\n\n";
				break;

			case 5:
				text = "勇士之魂\n\n任务要求： 前往黑铁要塞寻找战斗导师\n\n任务帮助：1变成2  1.9仍然是变成2，你明白了吗\n\n任务奖励： 1000金钱   能力提升\n";
				break;

			case 6:
				text = "勇者试炼\n\n任务要求：消灭8只46级、 6只49级黑法师，然后回来向黑铁要塞的商人复命\n \n任务帮助：再勇敢的战士也不要被一堆怪物围攻\n\n任务奖励：6000金币  12000经验\n";
				break;

			case 7:
				text = "堕落战士\n\n任务要求： 打败堕落战士，然后回来向雷霆部落的商人复命\n\n任务帮助：在邪恶之心的影响下，一位勇士堕落了，于是飞云谷成为来往客商的恶梦\n\n任务奖励： 3000金币  8500经验\n";
				break;

			case 9:
				text = "失踪村民\n\n任务要求： 寻回女子的丈夫\n\n任务帮助：耳语丛林生活着一群贪婪的灰巨人\n\n任务奖励： 3800经验   \n";
				break;

			case 10:
				text = "梦魇女妖\n\n任务要求：击败梦魇女妖 \n\n任务帮助：最后了.....\n\n任务奖励：2000金币 26000经验\n";
				break;

			default:
				break;
		}

		return text;
	}

	/**
	 * Chooses the line an NPC says for a packed NPC id << 16 | page message; it may start a quest,
	 * and through resolveTask it may pay rewards.
	 */
	public String getNpcSpeech(int npcMessage)
	{
		String message = "";
		// NPC ids start at 1, so index npcId - 1 is used for questFlags, questData and dialogues.
		final int npcId = npcMessage >> 16;

		/*	显示NPC的问候语 */
		if (GameCanvas.questFlags[npcId - 1] == 1)
		{
			// A finished quest only earns a greeting.
			message = "啊,勇士,又见到你真高兴\n";
		}
		else
		{
			/*	初始任务 */
			if (GameCanvas.stateFlags[0] == 0 && (npcMessage & 0xffff) == 1)
			{
				// A quest starts only when none is active and this is page 1. Slot 0 records the
				// owner NPC in its high half and the quest type in its low half.
				GameCanvas.stateFlags[0] = (npcId << 16) | questData[npcId - 1][0];
				// Entries from index 1 to the second-last are copied from the quest row; for kill
				// and collect quests these are the goals and the level pair.
				for (int j = 1; j < GameCanvas.stateFlags.length - 1; j++)
				{
					GameCanvas.stateFlags[j] = questData[npcId - 1][j];
				}
				// Index 4 then becomes a page counter that resolveTask's NPC 3 branch compares
				// with the next page.
				GameCanvas.stateFlags[4] = 1;

				message = dialogues[(npcMessage >> 16) - 1][(npcMessage & 0xffff) - 1];
				// Makes the end of this conversation open the quest screen in handle.
				pendingQuest = true;
			}
			else
			{
				// resolveTask returns one of five codes. 0 means no quest is active, 1 means one
				// is in progress, 2 means it has just completed, 3 means the bag is full, and 4
				// means the next dialogue page is shown.
				switch (resolveTask(npcMessage))
				{
					case 0:
						message = "我的心正在忙着呢，请暂时不要打扰我的心\n";
						break;

					case 1:
						if (GameCanvas.stateFlags[0] >> 16 == npcMessage >> 16)
						{
							message = "拜托你的事情完成得怎样了,勇士?\n";
						}
						else
						{
							message = "啊,你看上去相当忙呢，等你忙完后是否可以来我这里也帮我一下呢？我严重要求你来帮一下我，感谢~\n";
						}
						break;

					/*	任务完成对白 */
					case 2:
						message = getStoryText(npcId);
						break;

					/*	物品满 */
					case 3:
						message = "你身上的物品太多了,请清理一下。\n";
						break;

					case 4:
						// Code 4 shows the requested page of this NPC's dialogue.
						message = dialogues[(npcMessage >> 16) - 1][(npcMessage & 0xffff) - 1];
						break;

					default:
						break;
				}
			}
		}

		return message;
	}

	/**
	 * Loads a conversation into text, wraps it to clipWidth - 36 pixels and sets the talk-box
	 * paging limit. The portrait and its offset come from the caller.
	 */
	protected void setContent(int speech, Image avatar, int offset, boolean isNpc)
	{
		if (isNpc)
		{
			text = new StringBuffer(getNpcSpeech(speech));
		}
		else
		{
			// Non-NPC speech is read with a zero-based page index.
			text = new StringBuffer(dialogues[(speech >> 16) - 1][speech & 0xffff]);

		}

		final int lineWidth = 36;
		wrapText(lineWidth);

		maxRow = lineCount;
		// data is the Layer field that drawDialogueBox casts back to an Image.
		this.data = avatar;
		cursorCol = offset;
	}


	/**
	 * Checks the active quest in stateFlags against the NPC and page packed in taskId. On
	 * completion it pays rewards, takes the items, marks the quest done and clears stateFlags.
	 */
	private int resolveTask(int taskId)
	{
		int result = 0;

		/* 需要扣除的物品id，-1表示不扣除 */
		int[] takenItems = {-1, -1};

		/*	击杀任务 */
		if ((GameCanvas.stateFlags[0] & 0xffff) == 1)
		{
			/*	当前任务属于该NPC，且剩余击杀数均为0 */
			if (GameCanvas.stateFlags[0] >> 16 == taskId >> 16
					&& (GameCanvas.stateFlags[1] & 0xffff) <= 0
					&& (GameCanvas.stateFlags[2] & 0xffff) <= 0)
			{
				// A kill quest completes only when the owner NPC is visited and both goal counts
				// in the low halves are at or below 0; these are the remaining counts the quest
				// screen shows.
				result = 2;
			}
			else
			{
				result = 1;
			}
		}
		else if ((GameCanvas.stateFlags[0] & 0xffff) == 2)
		{
			/*	检查所需物品是否齐全 */
			int questComplete = 0;
			// num ends as the last goal index reached with a nonempty inventory. The quest is
			// complete when that many goals, and at least one, were matched.
			int num = 0;
			// Searches the inventory from the start for each goal. It stops at an empty goal or
			// the first empty slot, and sets num to the goal index once a nonempty slot is seen. A
			// goal matches when an entry has the same id and at least the required count.
			for (int t = 1; t <= 2; ++t)
			{
				for (int i = 0; i < player.inventory.length; ++i)
				{
					if (GameCanvas.stateFlags[t] == 0x0)
					{
						break;
					}

					if (player.inventory[i] == 0x0)
					{
						break;
					}

					num = t;
					if (GameCanvas.stateFlags[t] >> 16 == player.inventory[i] >> 16
							&& (GameCanvas.stateFlags[t] & 0xffff) <= (player.inventory[i] & 0xffff))
					{
						// Remembers which item ids to remove when the quest pays out.
						takenItems[t - 1] = GameCanvas.stateFlags[t] >> 16;
						++questComplete;
						break;
					}
				}
			}

			/*	NPC 3 的下一段对白，同时给予物品 */
			if (((taskId >> 16) == 3) && ((taskId & 0xffff) == GameCanvas.stateFlags[4] + 1)
					&& ((taskId >> 16) == (GameCanvas.stateFlags[0] >> 16)))
			{
				// NPC 3's quest has a middle page. When its owner is visited on page stateFlags[4]
				// + 1, item 604 is handed over and the counter advances. An addItem result of 2
				// turns into the full-bag code 3.
				int code;
				if (player.addItem(604) == 2)
				{
					code = 3;
				}
				else
				{
					code = 4;
				}
				GameCanvas.stateFlags[4]++;
				return code;
			}

			/*	完成任务 */
			if (num > 0 && questComplete == num && GameCanvas.stateFlags[0] >> 16 == taskId >> 16 && (taskId & 0xffff) == 1)
			{
				// For example, goals 603 × 7 and 604 × 1, with the inventory holding 603 × 8 and
				// 604 × 1, give num 2 and questComplete 2. This completes only on page 1 of the
				// owner NPC.
				result = 2;
			}
			else
			{
				result = 1;
			}
		}
		else if ((GameCanvas.stateFlags[0] & 0xffff) == 3)
		{
			// A visit quest moves one page at a time: stateFlags[1] holds the last page reached,
			// and only the owner's next page counts.
			if (GameCanvas.stateFlags[0] >> 16 == taskId >> 16
					&& GameCanvas.stateFlags[1] == (taskId & 0xffff) - 1)
			{
				// Reaching the row's final page completes the quest; row 1 runs from page 1 to
				// page 2.
				if ((taskId & 0xffff) == questData[(taskId >> 16) - 1][2])
				{
					result = 2;
				}
				else
				{
					// Earlier pages are recorded and shown through code 4.
					GameCanvas.stateFlags[1] = taskId & 0xffff;
					result = 4;
				}
			}
			else
			{
				result = 1;
			}
		}

		/*	任务完成 */
		if (result == 2)
		{
			/*	给予物品 */
			if ((questData[(GameCanvas.stateFlags[0] >> 16) - 1][5] >> 16) != 0)
			{
				// If the reward item cannot be added, code 3 is returned before any gold,
				// experience or quest state changes, so the quest stays open.
				if (player.addItem(questData[(GameCanvas.stateFlags[0] >> 16) - 1][5] >> 16) != 0)
				{
					return 3;
				}
				else
				{
					player.messageLog = player.messageLog + "获得: " + player.skills[0].getName(questData[(GameCanvas.stateFlags[0] >> 16) - 1][5] >> 16);
				}
			}

			// The reward field packs gold in the high half and experience in the low half; row 5's
			// 6000 << 16 | 12000 pays 6000 gold and 12000 experience.
			player.gold += questData[(GameCanvas.stateFlags[0] >> 16) - 1][4] >> 16;
			player.messageLog = player.messageLog + "获得金钱: " + (questData[(GameCanvas.stateFlags[0] >> 16) - 1][4] >> 16);

			player.exp += questData[(GameCanvas.stateFlags[0] >> 16) - 1][4] & 0xffff;
			player.messageLog = player.messageLog + "  获得经验: " + (questData[(GameCanvas.stateFlags[0] >> 16) - 1][4] & 0xffff);

			player.levelUp();
			if (GameCanvas.stateFlags[0] >> 16 == 5)
			{
				// Quest 5's row pays no experience; instead the player is filled to the next level
				// and levelled once more.
				player.exp = player.getExpToNextLevel();
				player.levelUp();
			}

			/*	扣除物品 */
			for (int i = takenItems.length - 1; i >= 0; --i)
			{
				// -1 marks a goal that took no item.
				if (takenItems[i] != -1)
				{
					player.removeItem(takenItems[i]);
				}
			}

			// The quest is marked done, so getNpcSpeech greets this NPC from now on, and all quest
			// state is cleared for the next quest.
			GameCanvas.questFlags[(GameCanvas.stateFlags[0] >> 16) - 1] = 1;
			for (int i = 0; i < GameCanvas.stateFlags.length; ++i)
			{
				GameCanvas.stateFlags[i] = 0;
			}

			return result;
		}

		return result;
	}

	/*
	 *
	装配(丢弃) 一个物品
	 */
	private void useItem()
	{
		// Acts on the selected inventory entry. Column 0 equips or assigns the item and column 1
		// discards it; the selection resets afterwards.
		if (player.inventory[selected] == 0)
		{
			return;
		}

		/*	category=1 武器    category=2 防具   category=0 消耗品 */
		final int category = (player.inventory[selected] >> 16) / 200;

		// The category is id / 200: id 3 gives 0, 206 gives 1 and 411 gives 2. Quest items at 600
		// and above give 3, which column 0 ignores.
		if (cursorCol == 0)  //穿戴
		{
			switch (category)
			{
				case 0: // 配置到快捷栏
					// Slot 5 is the potion slot of the hotbar; 0x36 is the digit character for key
					// 6, packed above the item id.
					player.skillSlots[5] = 0x360000 | player.inventory[selected] >> 16;
					messageCode = 6;
					break;

				case 1: // 武器
				case 2: // 防具
					// Too low a level gives message 3 and leaves the inventory unchanged.
					if (player.level < player.skills[0].getRequiredLevel(player.inventory[selected] >> 16))
					{
						messageCode = 3;
					}
					else
					{
						int result = 0;

						// A worn piece goes back to the bag first; if addItem fails, nothing is
						// swapped and message 2 is shown.
						if (player.equipment[category - 1] != 0)
						{
							final int itemId = player.equipment[category - 1] >> 16;
							result = player.addItem(itemId);
						}

						if (result == 0)
						{
							// The whole packed entry is copied into the equipment slot, and then
							// one unit is taken from the bag.
							player.equipment[category - 1] = player.inventory[selected];

							--player.inventory[selected];
							if ((player.inventory[selected] & 0xffff) <= 0)
							{
								player.removeItem(player.inventory[selected] >> 16);
								resetList();
							}

							messageCode = 5;
						}
						else
						{
							messageCode = 2;
						}
					}
					break;

				default:
					break;
			}
		}
		else     //丢弃
		{
			// Discarding removes the whole stack; if it was a consumable, the potion slot is
			// emptied as well.
			player.removeItem(player.inventory[selected] >> 16);
			resetList();
			refreshContent();

			if (category == 0)
			{
				player.skillSlots[5] = 0;
			}

		}
		// Resets the selection, since the list may have shrunk.
		selected = 0;
		cursorCol = 0;
		scrollTop = 0;

	}

	/**
	 * Splits text into lines no wider than clipWidth - margin pixels. Each newline is turned into
	 * a space that ends its line. Characters after the last break form no line, which is why the
	 * texts end with a newline.
	 */
	public void wrapText(int margin)
	{
		int start = 0;
		boolean wordWrapRequired = false;
		int j = 0;
		lineCount = 0;
		try
		{
			while (j < text.length() && text != null)
			{

				if (text.charAt(j) == '\n')
				{
					// The newline becomes a space, so it stays in the line's length but draws as a
					// blank.
					text.setCharAt(j, ' ');
					wordWrapRequired = true;
				}
				else if ((start != j))
				{
					// Width is measured from the line start up to, but not including, character j.
					if (font.stringWidth(text.toString().substring(start, j)) >= (clipWidth - margin))
					{
						wordWrapRequired = true;
						// Steps back one character so the line ends before the overflowing
						// character. The j++ below then makes that character the start of the next
						// line.
						--j;
					}
				}

				if (wordWrapRequired)
				{
					// If characters 0 to 9 fit and the 11th does not, j is 9 here and the entry is
					// 10 << 16 | 0; the next line starts at 10.
					lineOffsets[lineCount++] = (j - start + 1) << 16 | start;
					start = j + 1;
					wordWrapRequired = false;
				}
				j++;
			}

		}
		catch (Exception e)
		{
			// A 51st line overflows lineOffsets and ends the loop here, leaving lineCount at 50.
			e.printStackTrace();
		}
	}

	/**
	 * Called once per tick. It slides the info text or the opening and ending text by 3 pixels and
	 * ages the feedback message. It returns 1 when the opening or ending text has scrolled out,
	 * and 0 otherwise.
	 */
	public int update()
	{
		int tick = 0;
		int lastState = 0;

		/*	根据文本长度计算滚动距离 */
		if ((state.equals("物品")) || (state.equals("卖")) || (state.equals("买")))
		{
			if (listItems[selected] != 0)
			{
				// The distance to scroll is the pixel width of the selected entry's description.
				tick = font.stringWidth(player.skills[0].getDescription(listItems[selected] >> 16));
			}
		}
		else if ((state.equals("技能")) || (state.equals("学习")))
		{
			tick = font.stringWidth(player.skills[selected].getEffectText());
		}
		else if ((state.equals("传送")))
		{
			tick = font.stringWidth(text.toString());
		}

		if ((state.equals("开场")) || (state.equals("结束")))
		{
			// For the opening and ending the distance is the text height plus clipWidth, so every
			// line scrolls fully past.
			tick = (int) (font.getHeight() * lineCount + clipWidth);
		}
		else if ((state.equals("关于")))
		{
			// The about screen returns before any scrolling, timing or repaint.
			return lastState;
		}

		/*	开场和结束的文字在完全出现后立即出现下一个画面 */
		final int cyc = (tick + clipWidth / 2);
		// A 200-pixel text and a clipWidth/2 of 88 give cyc 288, so the text slides for 96 ticks
		// before wrapping round.
		if (scrollOffset < cyc)
		{
			scrollOffset += 3;
		}
		else
		{
			if ((state.equals("关于")))
			{
				scrollOffset = 64;
			}

			if ((state.equals("开场")) || (state.equals("结束")))
			{
				return 1;
			}

			// Info text restarts from its starting position after a full pass.
			scrollOffset = 0;
		}

		// The blink flag flips on every tick that is not returned early.
		blink = (blink == 0) ? 1 : 0;

		/*	更新消息（如“购买成功”等） */
		if (messageCode != -1)
		{
			++messageTimer;
		}
		// A message lasts 10 ticks.
		if (messageTimer >= 10)
		{
			messageCode = -1;
			messageTimer = 0;
		}

		/*显示该菜单界面*/
		show(true, 1);
		return lastState;
	}

	/**
	 * Reloads the info text for the newly selected row and restarts its scroll; the talk, map and
	 * quest screens keep their text.
	 */
	private void refreshContent()
	{
		String content = null;

		if ((state.equals("技能")) || (state.equals("学习")))
		{
			content = player.skills[selected].getEffectText();
		}
		else if ((state.equals("物品")) || (state.equals("买")) || (state.equals("卖")))
		{
			content = player.skills[0].getDescription(listItems[selected] >> 16);
		}
		else if ((state.equals("传送")))
		{
			content = locationTexts[selected];
		}

		if (content != null)
		{

			text = null;
			text = new StringBuffer(content);

			content = null;
		}

		// scrollOffset 0 makes drawInfoText start the text at the panel's right edge.
		scrollOffset = 0;
	}

	/**
	 * Switches to the named screen and resets that screen's text, list bounds and scroll-bar
	 * sizes. The map screen also centres its view by calling handle.
	 */
	public void setScreen(String name)
	{
		state = name;

		if ((state.equals("学习")) || (state.equals("技能")))
		{
			listHeight = 75;
			// The thumb is 75 pixels divided by the skill count minus 2.
			animCounter = listHeight / (player.skills.length - 2);
			maxRow = 6;
			visibleRows = 2;
			maxCursorCol = 4;
			// Reads the skill at the current selected index, which this method does not reset.
			text = new StringBuffer(player.skills[selected].getEffectText());
		}
		else if ((state.equals("物品")) || (state.equals("买")) || (state.equals("卖")))
		{
			resetList();
			visibleRows = 2;

			if ((state.equals("物品")))
			{
				maxCursorCol = 1;
			}
			// resetList has already set selected to 0, so this is the first row's description.
			text = new StringBuffer(player.skills[0].getDescription(listItems[selected] >> 16));
		}
		else if ((state.equals("传送")))
		{
			listHeight = 60;
			// The thumb is 60 pixels divided by the stage count minus 2.
			animCounter = listHeight / ((MapMenu.stageFlags.length - 2));
			maxRow = 3;
			visibleRows = 2;
			maxCursorCol = 0;
			text = new StringBuffer(locationTexts[0]);
			System.out.println("" + text.length());
		}
		else if ((state.equals("任务")))
		{
			String questTitle = getTaskText(GameCanvas.stateFlags[0] >> 16);

			/*	计算并显示任务要求 */
			if ((GameCanvas.stateFlags[0] & 0xffff) == 1)
			{
				// Kill quests add a remaining-kills line for each nonempty goal.
				questTitle = questTitle + "\n 还剩下: \n";
				/*	遍历两个任务目标 */
				for (int tt = 1; tt <= 2; ++tt)
				{
					if (GameCanvas.stateFlags[tt] == 0x0)
					{
						continue;
					}

					if (tt == 1)
					{
						// Goal 1 uses the level in the high half of stateFlags[3], and goal 2 uses
						// the low half.
						questTitle += GameCanvas.stateFlags[3] >> 16;
					}
					else
					{
						questTitle += GameCanvas.stateFlags[3] & 0xffff;
					}
					questTitle += "级";
					questTitle += Monster.monsterNames[GameCanvas.stateFlags[tt] >> 16];
					// A count at or below 0 is shown as 0. With row 0 freshly started, goal 1
					// gives level 1, monster 1's name and "8 只".
					questTitle += ((GameCanvas.stateFlags[tt] & 0xffff) > 0) ? (GameCanvas.stateFlags[tt]&0xffff) : 0;
					questTitle += " 只\n";
				}
			}

			text = new StringBuffer(questTitle);
			// A 48-pixel margin keeps quest lines clear of the frame and scroll bar.
			wrapText(48);
			// The scroll limit is the wrapped line count minus the lines that fit, plus 3; the
			// thumb height uses at least 1 row so the division stays safe.
			maxRow = lineCount - ((clipHeight - 65) / font.getHeight()) + 3;

			int num = (maxRow > 0) ? maxRow : 1;

			listHeight = 128;
			animCounter = listHeight / num;
		}
		else if ((state.equals("地图")))
		{
			maxRow = 90;
			maxCursorCol = 38;
			// Starts the view at the current region's corner, in 3-unit steps.
			cursorCol = mapRegions[Monster.world.level][0] / 3;
			selected = mapRegions[Monster.world.level][1] / 3;
			// The two synthetic key presses move one step down and one step right through handle's
			// clamping. For region 5 at (0, 210), this gives cursorCol 1 and selected 71, which
			// puts the region at the view's top-left.
			handle(56, 0);
			handle(54, 0);
		}
		else if ((state.equals("开场")))
		{
			text = new StringBuffer(screenTexts[0]);
			wrapText(24);
		}
		else if ((state.equals("结束")))
		{
			text = new StringBuffer(screenTexts[1]);
			wrapText(24);
		}
		else if ((state.equals("关于")))
		{
			text = new StringBuffer(screenTexts[3]);
			wrapText(24);
			// Starts the about text below the screen, since update never moves it.
			scrollOffset = clipHeight + 50;
		}
		else if ((state.equals("帮助")))
		{
			text = new StringBuffer(screenTexts[2]);
			text.append("\n客服电话：0755-00000000\n客服Email：service@support.example\n\n深圳市星辰游戏\n\n  ");
			wrapText(24);
			// Help scrolls until its last line reaches the bottom of the text area.
			maxRow = lineCount - (((clipHeight - 40) / font.getHeight()));
		}
	}

	/**
	 * Rebuilds listItems for the items, buy or sell screens, moves the cursor to the top and sets
	 * the row limit and scroll-thumb size.
	 */
	private void resetList()
	{
		selected = 0;
		scrollTop = 0;

		listHeight = 75;

		/*	商店时列表为商店出售的物品 */
		if ((state.equals("买")))
		{
			int i;
			listItems = new int[shopItemIds.length];
			for (i = 0; i < listItems.length; ++i)
			{
				listItems[i] = shopItemIds[i] << 16;
			}
		}
		else     //否则为行囊列表
		{
			// Outside the shop the list is the player's inventory array itself, so sales and
			// removals show up without copying.
			listItems = player.inventory;
		}

		// Counts entries up to the first empty one.
		int j = 0;
		for (int i = 0; i < listItems.length; i++)
		{
			if (listItems[i] == 0)
			{
				break;
			}
			j++;
		}
		// With no entries maxRow is -1, which the down key clamps to 0.
		maxRow = j - 1;

		// Three rows are visible. The 25-item shop gives a thumb 75 / 22 = 3 pixels tall; short
		// lists get a full-height thumb.
		animCounter = ((j > 3) ? (listHeight / (j - 3)) : listHeight);
	}

	/**
	 * Draws the status screen: portrait box, weapon and armour slots with names, and the player's
	 * stats.
	 */
	private void drawStatus(Graphics g2d)
	{
		/*	画框 */
		drawFrame(g2d, 1, 4, 174, 73, 2, 1);
		drawFrame(g2d, 1, 84, 174, 105, 2, 1);


		/*	画人像 */
		int xOffset = 21;
		int yOffset = 15;

		g2d.setColor(0xfeffbb);
		g2d.drawLine(xOffset, yOffset, xOffset + 39, yOffset);
		g2d.drawLine(xOffset, yOffset, xOffset, yOffset + 52);

		g2d.setColor(0xffae00);
		g2d.drawLine(xOffset + 39, yOffset, xOffset + 39, yOffset + 53);
		g2d.drawLine(xOffset, yOffset + 52, xOffset + 39, yOffset + 52);

		g2d.setColor(0x000000);
		++xOffset;
		++yOffset;
		g2d.drawLine(xOffset, yOffset, xOffset + 37, yOffset);
		g2d.drawLine(xOffset, yOffset, xOffset, yOffset + 48);

		g2d.setColor(0x522600);
		g2d.drawLine(xOffset + 39, yOffset, xOffset + 39, yOffset + 50);
		g2d.drawLine(xOffset, yOffset + 50, xOffset + 39, yOffset + 50);

		g2d.setColor(0x9a6600);
		g2d.drawRect(xOffset + 1, yOffset + 1, 35, 48);

		g2d.setColor(0xfff200);
		g2d.fillRect(xOffset + 2, yOffset + 2, 34, 47);

		// The portrait is clipped to a 24×28 window inside the bevelled box.
		g2d.setClip(xOffset + 8, yOffset + 14, 24, 28);
		g2d.drawImage(portrait, xOffset + 8, yOffset + 14, Graphics.LEFT | Graphics.TOP);


		/*	画武器和防具装备框 */
		xOffset = 64;
		yOffset = 15;
		g2d.setClip(xOffset, yOffset, 24, 24);
		// Cells 1 and 2 of itemIcons, the weapon and armour icons, mark the two equipment slots.
		g2d.drawImage(itemIcons, xOffset - 24, yOffset, Graphics.LEFT | Graphics.TOP);

		xOffset = 64;
		yOffset = 15 + 29;
		g2d.setClip(xOffset, yOffset, 24, 24);
		g2d.drawImage(itemIcons, xOffset - 24 * 2, yOffset, Graphics.LEFT | Graphics.TOP);

		g2d.setClip(0, 0, clipWidth, clipHeight);

		/*	画武器和防具的名字 */
		if (player.equipment[0] != 0)
		{
			g2d.drawString(player.skills[0].getName(player.equipment[0] >> 16),
					64 + 28, 15 + 5, Graphics.LEFT | Graphics.TOP);
		}

		if (player.equipment[1] != 0)
		{
			g2d.drawString(player.skills[0].getName(player.equipment[1] >> 16),
					64 + 28, 15 + 35, Graphics.LEFT | Graphics.TOP);
		}

		xOffset = 25;
		yOffset = 92;
		final int lineHeight = 15;
		g2d.setColor(0x00ff00);
		g2d.drawString("等级 : " + player.level, xOffset, yOffset, Graphics.LEFT | Graphics.TOP);
		g2d.drawString("生命 : " + player.hp + "/" + player.getMaxHp(), xOffset, yOffset + lineHeight, Graphics.LEFT | Graphics.TOP);
		g2d.drawString("经验 : " + player.exp + " / " + player.getExpToNextLevel(), xOffset, yOffset + lineHeight * 2, Graphics.LEFT | Graphics.TOP);
		g2d.drawString("攻击 : " + player.getAttackMin() + " - " + player.getAttackMax(), xOffset, yOffset + lineHeight * 3, Graphics.LEFT | Graphics.TOP);
		g2d.drawString("防御 : " + player.getDefense(), xOffset, yOffset + lineHeight * 4, Graphics.LEFT | Graphics.TOP);
		g2d.drawString("金钱 : " + player.gold, xOffset, yOffset + lineHeight * 5, Graphics.LEFT | Graphics.TOP);
	}

	/**
	 * Draws the help screen: title bar, a back button, wrapped text starting at line selected, and
	 * a striped scroll bar.
	 */
	private void drawHelp(Graphics g2d)
	{
		g2d.setClip(0, 0, clipWidth, clipHeight);

		final int lineHeight = font.getHeight();

		/*	标题栏 */
		g2d.setColor(0xd6d3d6);
		g2d.fillRect(0, 0, clipWidth, 20);
		g2d.setColor(0x000000);
		g2d.drawString("用户指南", clipWidth / 2 + 1, 10 + 1 - (lineHeight / 2), Graphics.HCENTER | Graphics.TOP);
		g2d.setColor(0xff);
		g2d.drawString("用户指南", clipWidth / 2, 10 - (lineHeight / 2), Graphics.HCENTER | Graphics.TOP);

		/*	按钮 */
		g2d.setColor(0xffffff);
		g2d.fillRect(0, clipHeight - 20, clipWidth, 20);
		g2d.setColor(0x000000);
		g2d.drawString("返回", clipWidth - 4, clipHeight - (20 - lineHeight) / 2, Graphics.RIGHT | Graphics.BOTTOM);

		/*	内容区域 */
		g2d.setColor(0xefebef);
		g2d.fillRect(0, 20, clipWidth, clipHeight - 40);

		g2d.setColor(0x000000);
		int startRow = selected;
		int rows = (clipHeight - 40) / font.getHeight();
		// Draws one line fewer than fits in the text area.
		for (int row = startRow; (row < (startRow + rows - 1)) && (row < lineCount); ++row)
		{
			try
			{
				g2d.drawString(
						text.toString().substring(lineOffsets[row] & 0xffff, (int) ((lineOffsets[row] >> 16) + (lineOffsets[row] & 0xffff))),
						0, (int) (20 + (row - startRow) * font.getHeight()),
						Graphics.TOP | Graphics.LEFT);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		/*	滚动条 */
		int barWidth = clipWidth / 20;

		g2d.setColor(0x000000);
		g2d.fillRect(clipWidth - clipWidth / 20, 20, barWidth, clipHeight - 40);

		/*	画滚动条条纹 */
		g2d.setColor(0xff6500);
		for (int i = 20; i < clipHeight - 20; i += 2)
		{
			g2d.drawLine(clipWidth - barWidth, i, clipWidth, i);
		}

		/*	画滚动区 */
		g2d.setColor(0xff0000);
		int scrollRow = (lineCount - ((clipHeight - 40) / font.getHeight()));
		if (scrollRow > 0)
		{
			// The 30-pixel thumb moves over clipHeight - 70 pixels in proportion to selected /
			// scrollRow.
			g2d.fillRect(clipWidth - barWidth, 20 + (clipHeight - 40 - 30) * (selected) / scrollRow, barWidth, 30);
		}
	}

	/**
	 * Draws the items, buy and sell screens: held count and gold, a comparison icon for gear,
	 * three visible rows, the selection box, scroll bar, info text and buttons.
	 */
	private void drawItemList(Graphics g2d)
	{
		drawFrame(g2d, 1, 1, 174, 179, 2, 3);

		final int startX = 20 + 3;
		final int startY = 12 + 1;
		final int lineHeight = 24;

		int xOffset;
		int yOffset;

		/*	画栏目 */
		xOffset = startX;
		yOffset = startY;
		g2d.setClip(xOffset, yOffset, 17, 17);
		g2d.drawImage(iconSheet, xOffset - 17 * 6, yOffset, Graphics.LEFT | Graphics.TOP);

		xOffset = startX + 45;
		yOffset = startY;
		g2d.setClip(xOffset, yOffset, 17, 17);
		g2d.drawImage(iconSheet, xOffset - 17 * 7, yOffset, Graphics.LEFT | Graphics.TOP);
		g2d.setClip(0, 0, clipWidth, clipHeight);

		/*	画持有数量和金钱 */
		int currentInventoryAmount = 0;
		for (int t = 0; t < player.inventory.length; ++t)
		{
			// Shows how many of the selected item the player holds, which on the buy screen tells
			// stock before buying.
			if (listItems[selected] >> 16 == player.inventory[t] >> 16)
			{
				currentInventoryAmount = player.inventory[t] & 0xffff;
			}
		}
		g2d.drawString("" + currentInventoryAmount, startX + 22, startY + 4, Graphics.LEFT | Graphics.TOP);
		g2d.drawString("" + player.gold, startX + 22 + 45, startY + 4, Graphics.LEFT | Graphics.TOP);

		/*	画与已装备的兵刃和防具的比较图标 */
		int indicatorIcon = 0;
		for (int i = 0; i < 2; ++i)
		{
			// Weapons are ids 201–399 and armour ids 401–599. The icon is cell 9 when the equipped
			// piece has a higher id, 8 when it has a lower id or nothing is worn, and 10 when the
			// ids are equal.
			if (listItems[selected] >> 16 > (i + 1) * 200 && listItems[selected] >> 16 < (i + 2) * 200)
			{
				if (player.equipment[i] != 0)
				{
					if (player.equipment[i] >> 16 > listItems[selected] >> 16)
					{
						indicatorIcon = 2 * 4 + 1;
					}
					else if (player.equipment[i] >> 16 < listItems[selected] >> 16)
					{
						indicatorIcon = 2 * 4;
					}
					else
					{
						indicatorIcon = 2 * 5;
					}
				}
				else
				{
					indicatorIcon = 2 * 4;
				}

				/*	画图标 */
				g2d.setColor(0x000000);
				g2d.setClip(startX + 120, startY, 17, 17);
				g2d.fillRect(startX + 120, startY, 17, 17);

				g2d.drawImage(iconSheet, startX + 120 - indicatorIcon * 17, startY, Graphics.LEFT | Graphics.TOP);
			}
		}

		/*	画内容 */
		final int rows = 3;
		xOffset = startX - 3;
		yOffset = startY + lineHeight - 2;
		for (int i = 0; i < rows; ++i)
		{
			// A 0 entry leaves its row blank.
			if (listItems[i + scrollTop] != 0)
			{
				// The row icon is the id / 200 category cell of itemIcons, so a weapon uses cell
				// 1.
				int iconIdx = (listItems[i + scrollTop] >> 16) / 200;

				/*	画小图标 */
				g2d.setClip(xOffset, yOffset + i * lineHeight + i, lineHeight, lineHeight);
				g2d.drawImage(itemIcons, xOffset - iconIdx * lineHeight, yOffset + i * lineHeight + i,
						Graphics.LEFT | Graphics.TOP);
				g2d.setClip(0, 0, clipWidth, clipHeight);

				/*	画名称 */
				g2d.setColor(0xffffff);
				g2d.drawString(player.skills[0].getName(listItems[i + scrollTop] >> 16),
						xOffset + lineHeight + 6, yOffset + 3 + i * lineHeight + i, Graphics.LEFT | Graphics.TOP);

				/*	画右边栏的金钱$ */
				String currency = "";
				if ((state.equals("卖")))
				{
					currency = player.skills[0].getSellPrice(listItems[i + scrollTop] >> 16) + "$";
				}
				else if ((state.equals("买")))
				{
					currency = player.skills[0].getItemPrice(listItems[i + scrollTop] >> 16) + "$";
				}
				g2d.drawString(currency, clipWidth - 35, yOffset + 3 + i * lineHeight + i, Graphics.RIGHT | Graphics.TOP);
			}
		}

		/*	画当前选择框 */
		g2d.setColor(0xffff00);
		// Rows are lineHeight + 1 pixels apart, matching the rows drawn above.
		g2d.drawRect(xOffset - 1, yOffset - 1 + (selected - scrollTop) + lineHeight * Math.abs(selected - scrollTop),
				clipWidth - xOffset - 31, lineHeight);

		/*	画滚动条 */
		drawScrollBar(g2d, 152, 33);

		/*	画物品说明 */
		g2d.setColor(0x00ff00);
		g2d.drawLine(8, 116, clipWidth - 8, 116);
		// Underlines the chosen button; column 0 is the left button and column 1 sits 75 pixels
		// right.
		g2d.drawRect(1 + cursorCol * 75, clipHeight - 18, 27, 17);

		xOffset = 10;
		yOffset = 116 + 4;
		if (listItems[selected] != 0 && messageCode == -1)
		{
			drawInfoText(g2d, xOffset, yOffset);
		}

		g2d.setColor(0xffff00);

		/*	画按钮 */
		if ((state.equals("物品")))
		{
			// Ids up to 200 and above 600 are labelled "装配", the assign action; weapons and armour
			// are labelled "装备", equip.
			if (listItems[selected] == 0 || (listItems[selected] >> 16) <= 200 || (listItems[selected] >> 16) > 600)
			{
				g2d.drawString("装配", 3, clipHeight - 3, Graphics.LEFT | Graphics.BOTTOM);
			}
			else
			{
				g2d.drawString("装备", 3, clipHeight - 3, Graphics.LEFT | Graphics.BOTTOM);
			}

			g2d.drawString("丢弃", clipWidth / 2 - 12, clipHeight - 3, Graphics.LEFT | Graphics.BOTTOM);
		}
		else
		{
			// The buy and sell screens label their button with the state name.
			g2d.drawString(state, 3, clipHeight - 3, Graphics.LEFT | Graphics.BOTTOM);
		}
	}

	/**
	 * Draws the skills and learn screens. On the skills screen the hotbar and a blinking slot
	 * cursor sit on top; on the learn screen the cost and gold do. Three skill rows follow, then
	 * the effect text.
	 */
	private void drawSkillList(Graphics g2d)
	{
		/*	画框 */
		drawFrame(g2d, 1, 1, 174, 179, 2, 3);

		int startX = 10 + 3;
		int startY = 12 + 1;
		final int lineHeight = 24;

		/*	画技能装配情况 */
		g2d.setClip(0, 0, clipWidth, clipHeight);
		if ((state.equals("技能")))
		{
			drawHotbar(g2d, startX, startY, player, itemIcons, digitImage, iconSheet, false);

			/*	画当前选择框 */
			g2d.setColor(0xfeffbb);
			if (blink == 1)
			{
				g2d.drawRect(startX + cursorCol * 24 + cursorCol - 1, startY - 1, 24, 24);
				g2d.drawRect(startX + cursorCol * 24 + cursorCol, startY, 24 - 1, 24 - 1);
			}
		}
		else if ((state.equals("学习")))
		{
			g2d.setColor(0xFFFF00);
			if (player.skills[selected].level < player.skills[selected].maxLevel)
			{
				/*	画信息 */
				g2d.drawString("需要等级 : " + player.skills[selected].getRequiredSkillLevel(), startX + 2, startY, Graphics.LEFT | Graphics.TOP);
				g2d.drawString("需要金钱 : " + player.skills[selected].getPrice(), startX + 2, startY + 15, Graphics.LEFT | Graphics.TOP);

				/*	画持有金钱 */
				g2d.drawString("" + player.gold, startX + 102, startY, Graphics.LEFT | Graphics.TOP);

				/*	画金钱图标 */
				g2d.setClip(startX + 85, startY - 4, 17, 17);
				g2d.drawImage(iconSheet, startX + 85 - 17 * 7, startY - 4, Graphics.LEFT | Graphics.TOP);
				g2d.setClip(0, 0, clipWidth, clipHeight);
			}
			else   //提示无法再提升了
			{
				g2d.drawString("技能无法再提升！", startX + 2, startY, Graphics.LEFT | Graphics.TOP);
			}
		}


		/*	画技能列表 */
		startX = 10 + 3;
		startY = 31 + 12 + 1;
		for (int row = 0; row < 3; ++row)
		{
			/*	画小图标 */
			int iconIdx = scrollTop + 4;
			// Skill icons start at cell 4 of itemIcons, the same offset drawHotbar uses.
			g2d.setClip(startX, startY + row * lineHeight + row, lineHeight, lineHeight);
			g2d.drawImage(itemIcons, startX - (iconIdx + row) * lineHeight, startY + row * lineHeight + row,
					Graphics.LEFT | Graphics.TOP);

			g2d.setClip(0, 0, clipWidth, clipHeight);

			/*	选择技能颜色 */
			if ((state.equals("技能")))
			{
				if (player.skills[scrollTop + row].level != 0)
				{
					g2d.setColor(0xFFFFFF);
				}
				else
				{
					g2d.setColor(0x818181);
				}
			}
			else if ((state.equals("学习")))
			{
				// On the learn screen a skill is greyed when the player's level or gold is below
				// its requirement.
				if (player.level < player.skills[scrollTop + row].getRequiredSkillLevel() || player.gold < player.skills[scrollTop + row].getPrice())
				{
					g2d.setColor(0x818181);
				}
				else
				{
					g2d.setColor(0xFFFFFF);
				}
			}

			/*	打印技能名称 */
			g2d.drawString(player.skills[scrollTop + row].getSkillTitle() + "  等级:" + player.skills[scrollTop + row].level, startX + lineHeight + 9,
					startY + 6 + row * lineHeight + row, Graphics.LEFT | Graphics.TOP);
		}

		/*	画当前选择框 */
		g2d.setColor(0xffff00);
		// The box moves lineHeight + 1 pixels for each row below scrollTop.
		g2d.drawRect(startX - 1, startY - 1 + (selected - scrollTop) + lineHeight * Math.abs(selected - scrollTop), clipWidth - startX - 25, lineHeight);

		/*	画滚动条 */
		drawScrollBar(g2d, 160, 45);

		/*	画技能说明分隔线 */
		g2d.drawLine(7, 124, clipWidth - 8, 124);


		startX = 4;
		startY = 124 + 4;

		/*	画按钮 */
		if ((state.equals("学习")))
		{
			// The learn button appears only when level and gold both meet the requirement.
			if (player.level >= player.skills[selected].getRequiredSkillLevel() && player.gold >= player.skills[selected].getPrice())
			{
				g2d.drawString("学习", startX, clipHeight - 4, Graphics.LEFT | Graphics.BOTTOM);
			}
		}
		else
		{
			g2d.drawString("确定", startX, clipHeight - 4, Graphics.LEFT | Graphics.BOTTOM);
		}


		/*	画技能描述文字 */
		startX = 10 + 3 + 2;
		startY = 124 + 4;
		if (messageCode == -1)
		{
			drawInfoText(g2d, startX, startY);
		}
	}

	/**
	 * Draws the world map scrolled by cursorCol and selected, a blue marker for the player, region
	 * names and blinking red arrows at the edges.
	 */
	private void drawMap(Graphics g2d)
	{
		final int scale = 4;
		g2d.setClip(4, 4, clipWidth - 8, clipHeight - 23);

		/*	画地图 */
		for (int i = 0; i < mapRegions.length; ++i)
		{
			// Indices 0, 4, 8 and 12 are orange; 2, 6 and 14 yellow; the rest green.
			if (i % 4 == 0)
			{
				g2d.setColor(0xF7941D);
			}
			else if (i == 2 || i == 6 || i == 0xe)
			{
				g2d.setColor(0xffff00);
			}
			else
			{
				g2d.setColor(0x00ff00);
			}

			/*	画区域 */
			int x = mapRegions[i][0] * scale / 3 + 4 - cursorCol * 3 * scale / 3;
			// Each scroll step moves the map 4 pixels; region 5 at x 0, y 210 with cursorCol 1 and
			// selected 71 lands at (0, 0).
			int y = mapRegions[i][1] * scale / 3 + 4 - selected * 3 * scale / 3;
			int w = mapRegions[i][2] * scale / 3;
			int h = mapRegions[i][3] * scale / 3;

			g2d.fillRect(x, y, w, h);


			//	画当前所在位置
			if (Monster.world.level == i)
			{
				g2d.setColor(0xff);
				int region = i;
				// Levels 0 and 1 share region 1's origin for the player marker, and levels 7 to 9
				// share region 9's.
				if (i == 0 || i == 1)
				{
					region = 1;
				}
				else if (i > 6 && i < 0xa)
				{
					region = 9;
				}
				// The player's pixel position is turned into tiles (÷ 24) and then into the same
				// 4/3 map scale.
				g2d.fillRect(
						mapRegions[region][0] * scale / 3 + 3 - cursorCol * 3 * scale / 3 + player.posX / 24 * 3 * scale / 3,
						mapRegions[region][1] * scale / 3 + 3 - selected * 3 * scale / 3 + player.posY / 24 * 3 * scale / 3,
						6, 6);
			}

			g2d.setColor(0x000000);
			g2d.drawRect(x, y, w - 1, h - 1);
			g2d.drawString(MapMenu.regionNames[i],
					x + mapRegions[i][2] / 2 * scale / 3,
					y + mapRegions[i][3] / 2 * scale / 3 - 5,
					Graphics.HCENTER | Graphics.TOP
			);
		}

		/*	在四边闪烁画红色标记 */
		if (++animCounter >= 3)
		{
			// animCounter is a frame count here: the arrows show while it runs from 3 to 7 and
			// vanish for two frames after it resets.
			g2d.setColor(0xff0000);
			g2d.setClip(0, 0, clipWidth, 6);
			g2d.fillArc(35, -60, 60 * 2, 60 * 2, 240, 60);
			g2d.setClip(0, clipHeight - 6, clipWidth, 6);
			g2d.fillArc(35, 147, 60 * 2, 60 * 2, 60, 60);
			g2d.setClip(0, 0, 6, clipHeight);
			g2d.fillArc(-60, 44, 60 * 2, 60 * 2, 330, 60);
			g2d.setClip(clipWidth - 5, 0, 6, clipHeight);
			g2d.fillArc(115, 44, 60 * 2, 60 * 2, 150, 60);
			if (animCounter > 6)
			{
				animCounter = 0;
			}
		}
	}

	/**
	 * Draws the opening, ending or about text as lines rising from below the screen as
	 * scrollOffset grows.
	 */
	private void drawStory(Graphics g2d)
	{
		g2d.setClip(0, 0, clipWidth, clipHeight);
		g2d.setColor(0x000000);
		g2d.fillRect(0, 0, clipWidth, clipHeight);

		/*	逐行滚动文字 */
		g2d.setColor(0xfff200);
		for (int i = 0; (i < lineOffsets.length) && (i < lineCount); ++i)
		{
			try
			{
				g2d.drawString(text.toString().substring(lineOffsets[i] & 0xffff, (int) ((lineOffsets[i] >> 16) + (lineOffsets[i] & 0xffff))),
						12, -1 * scrollOffset + clipHeight + 64 + i * (font.getHeight() + 2), Graphics.LEFT | Graphics.TOP);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Draws the travel screen: the cost, four stage rows, a selection box, the location text and
	 * the confirm button.
	 */
	private void drawTravel(Graphics g2d)
	{
		/*	画框 */
		drawFrame(g2d, 1, 1, 174, 179, 2, 3);

		int xOffset = 21;
		int yOffset = 12;

		g2d.setClip(0, 0, clipWidth, clipHeight);

		/*	画所需金钱 */
		g2d.setColor(0xffffff);
		g2d.drawString("需要金钱 : " + (player.level * 10), xOffset + 0, yOffset + 0, Graphics.LEFT | Graphics.TOP);

		/*	画列表 */
		xOffset = 22;
		yOffset = 30;
		for (int row = 0; row < 4; ++row)
		{
			g2d.setClip(0, 0, clipWidth, clipHeight);
			// A row is greyed when its stage is locked, is the current one, or costs more gold
			// than the player holds.
			if ((MapMenu.stageFlags[row] & 0xffff) == 0 || MapMenu.stageFlags[row] >> 16 == Monster.world.level || player.gold < (player.level * 10))
			{
				g2d.setColor(0x818181);
			}
			else
			{
				g2d.setColor(0xffffff);
			}

			g2d.drawString(MapMenu.regionNames[MapMenu.stageFlags[row] >> 16], xOffset + 0, yOffset + row * 18 + 2 + 0, Graphics.LEFT | Graphics.TOP);
		}

		/*	画当前选择框 */
		g2d.setColor(0xffff00);
		// Rows are 18 pixels apart, so the box sits 18 × selected pixels below the first row.
		g2d.drawRect(xOffset - 4, yOffset - 2 + 2 + 18 * Math.abs(selected), clipWidth - xOffset - 8 * 2 + 5, 18);

		/*	画选择说明文字 */
		g2d.setColor(0x00ff00);
		g2d.drawLine(8, 114, clipWidth - 8, 114);

		drawInfoText(g2d, 10, 116);

		xOffset = 4;
		yOffset = 90 + 4;

		/*	画按钮 */
		if ((MapMenu.stageFlags[selected] & 0xffff) != 0 && MapMenu.stageFlags[selected] >> 16 != Monster.world.level)
		{
			// The confirm button ignores the gold check, which handle applies when the key is
			// pressed.
			g2d.drawString("确定", xOffset, clipHeight - 4, Graphics.LEFT | Graphics.BOTTOM);
		}
	}

}
