/*
 * Constant tables for a Java ME game, held as static fields: direction and ring offsets, font
 * metrics, and text, price and level tables, several of which share indices. The font fields are
 * set once, when the class is loaded, and charWidth and maxColumns are derived from that font.
 * Tables that share an index must keep the same length and order. These are skillNames,
 * skillDescriptions and skillMaxLevels; itemInfo and itemPrices; spiritNames and pathDescriptions.
 */
package unnamed;

import javax.microedition.lcdui.Font;

/**
 * Only holds static data; it is final and its constructor is private, so it is never instantiated.
 */
public final class GameData {

	private GameData() {
	}

	/**
	 * Eight (dx, dy) steps, where index i and index i+4 point in opposite directions. The
	 * diagonals use 4 rather than 6, so every step is roughly 6 long: sqrt(4*4+4*4) is about 5.66.
	 */
	public static final int[][] eightDirOffsets = { { 6, 0 }, { 4, -4 }, { 0, -6 }, { -4, -4 }, { -6, 0 }, { -4, 4 },
			{ 0, 6 }, { 4, 4 } };

	// Twelve points on a circle of radius 30, in 30 degree steps.
	public static final int[][] knightOffsets = { { 30, 0 }, { 26, 15 }, { 15, 26 }, { 0, 30 }, { -15, 26 }, { -26, 15 },
			{ -30, 0 }, { -26, -15 }, { -15, -26 }, { 0, -30 }, { 15, -26 }, { 26, -15 } };

	public static final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	/**
	 * Width of one CJK glyph, which sizes text cells; it is cast to byte, so a width above 127
	 * would wrap.
	 */
	public static final byte charWidth = (byte) font.charWidth('你');
	public static final byte fontHeight = (byte) font.getHeight();
	/**
	 * Integer division over a 240-pixel width, less one; for example, a charWidth of 12 gives
	 * 240/12 - 1 = 19 columns.
	 */
	public static final byte maxColumns = (byte) ((240 / charWidth) - 1);

	public static final String[] spiritNames = {
			"需佛魂", "需仙魂", "需妖魂" };

	/**
	 * Three entries, in the same order as spiritNames.
	 */
	public static final String[] pathDescriptions = {
			"佛：提高自身体力和防御力，忽视攻击力。", "仙：提高法术攻击力，忽视物理攻击力。", "妖：妖提高物理攻击力，忽视法术攻击力。" };

	/**
	 * Twelve entries; indices 4 and 5 are empty both here and in skillDescriptions.
	 */
	public static final String[] skillNames = { "灵猴经", "佛光普照", "摩诃无量", "天光佛法", "", "", "金刚符", "鬼侍咒", "如影随形", "飞龙在天",
			"火眼金精", "燎天火" };

	public static final String[] skillDescriptions = {
			"强化型，即使十面受袭,也可做到毫发无伤.该技能大大提升自身回避率", "强化型，雷霆万钧之势,凝聚全身的劲道，将气转为刀锋挥出,给予敌人防守反击的伤害效果", "强化型，风行佛术,缩短念咒时间",
			"强化型，风行佛术,缩短咒术冷却时间", "", "", "爆发型，通过念咒，可以暂时的快速提升自身攻击力.给予对手造成重创",
			"爆发型，招出被消灭的怪物气团，将所有接近到自己身边的生物都远远推开。并造成部分伤害,起到攻守兼备的作用",
			"爆发型，齐天大圣的看家本领,所需要修炼的最基本棍术，对提高攻击力和爆击率很有帮助",
			"爆发型，扔出旋转的金箍棒自动跟踪攻击单一敌人，攻击力强大", "强化型，齐天大圣看家本领,提高金箍棒的攻击范围",
			"蓄力型，该技能可以在一瞬间将周围的空气燃烧殆尽.从而使范围内的生物因窒息而无法移动躲避下一次的进攻" };

	/**
	 * One maximum level per skill index, so the length must stay twelve.
	 */
	public static final byte[] skillMaxLevels = { 20, 5, 1, 1, 10, 10, 20, 5, 5, 5, 2, 10 };

	public static final String[] npcNames = { "炉中灰", "太上老君", "绿娘", "增长天王", "玉皇大帝", "持国天王", "太白金星", "观世音", "如来", "？？？", "三藏", "小宝",
			"村长", "土地公公", "黑熊", "白龙马", "猴仙人" };

	/**
	 * Each row is {name, description}. Rows 0 to 8 are consumables and rows 9 to 25 are empty.
	 * Rows 26 to 70 are equipment in three groups of fifteen, whose itemPrices rise in equal
	 * steps. For example, row 26 costs 500 and row 27 costs 1500. The highest price, 30500, still
	 * fits in a short.
	 */
	public static final String[][] itemInfo = { { "桃子", "恢复300点血" }, { "小人参", "恢复10%的血" }, { "大人参", "恢复50%血" },
			{ "雪蛤膏", "恢复500点真气" }, { "大还丹", "恢复10%真气" },

			{ "灵芝", "恢复50%真气" }, { "花露水", "恢复500点血；300点真气" }, { "玉蜂浆", "恢复10%血；10%点真气" }, { "玉灵散", "恢复25%真气和血" }, { "", "" },
			{ "", "" }, { "", "" }, { "", "" }, { "", "" }, { "", "" }, { "", "" }, { "", "" }, { "", "" }, { "", "" },
			{ "", "" }, { "", "" }, { "", "" }, { "", "" }, { "", "" }, { "", "" }, { "", "" },
			// Equipment:
			{ "方巾", "方形状的头巾" }, { "草帽", "稻草编制的帽子" }, { "布帽", "布料制成的帽子" }, { "纶巾", "以丝带编成，市面上很常见" },
			{ "丝带", "丝带中云纹环绕，异常灵巧" }, { "乾坤帽", "昆仑山道士之物，其身纹有细小花纹" },
			{ "黑魔冠", "炼狱之所锻造之头盔" }, { "白云冠", "其身坚如金刚，韧如研石" }, { "龙纹胄", "天庭大将所用头盔，其身雕刻精美龙纹" },
			{ "青龙胄", "取青龙之鳞片锻造而成，寒气逼人" }, { "浩月", "其身寒气逼人，发光如浩月穿窗" }, { "龙哮", "带此盔者声震八方，如龙哮震吓敌人" }, { "龙磷箍",
					"取青龙之胡须锻造而成" }, { "麒麟箍", "取火麒麟之鳞片锻造而成" }, { "紧箍咒", "观世音菩萨珍藏物品" }, { "布衣", "麻布制成，普通老百姓穿的服装" },
			{ "皮衣", "熊皮制成的皮衣，保暖抗寒" }, { "锁子甲", "用细小的铁环相套，形成一件连头套的长衣" }, { "披风", "披在肩上用以防风御寒" },
			{ "百兽绵袄", "取云兽之皮打造而成，其身轻如鸿毛" }, { "银日", "银日所铸之甲" }, { "金月", "金月所铸之甲" }, { "九天", "九天所铸之甲" },
			{ "铜纹甲", "天庭士兵所穿铠甲，其身上纹有细小花纹" }, { "龙鳞甲", "取龙鳞打造而成，内柔外刚" }, { "青龙甲", "取青龙之皮锻造而成，兵刃不近" }, { "风雷战甲", "风雷二神所配战衣" },
			{ "御寒战袍", "万年洞穴中打造出来的神衣，能抵挡暴风雪" }, { "破天战袍", "破天所穿战袍，着者如百战之王" }, { "封神战袍", "传说着者能遇神杀神，遇鬼杀鬼" }, { "草鞋",
					"草藤编制的鞋子" }, { "布鞋", "麻布制成的鞋子" }, { "行云靴", "此鞋穿上后身轻如云" }, { "踏月", "着者身显七彩光芒" }, { "追星靴", "轻如穿云入雾，畅行无阻" }, { "日月星",
							"镶满极细的银丝缕，坚韧而有耐力" }, { "云雀靴", "星宿老头所着护腿，着者战而不败" }, { "铜纹靴", "天庭士兵所穿靴子，其身上纹有细小花纹" }, { "越尘靴", "万年洞穴之地所造" },
			{ "青龙靴", "取青龙之皮锻造而成，外寒而内暖" }, { "紫云", "行走起来缀有紫色翔云跟随" }, { "凌云", "着者踏地如雷鸣" }, { "乾坤", "着此靴者踏步青云" }, { "无双靴",
					"无双城城主之宝物，着者如入幻境" }, { "真无双靴", "真无双城城主之宝物，着者如入真境" }, };

	// Indexed like itemInfo; the empty item slots cost 0.
	public static final short[] itemPrices = { 200, 1000, 3000, 400, 2000, 3000, 500, 3500, 4000,

	0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,

	500, 1500, 2500, 3500, 4500, 5500, 6500, 7500, 8500, 9500, 10500, 11500, 12500, 13500, 14500,

	2500, 4500, 6500, 8500, 10500, 12500, 14500, 16500, 18500, 20500, 22500, 24500, 26500, 28500, 30500,

	2000, 4000, 6000, 8000, 10000, 12000, 14000, 16000, 18000, 20000, 22000, 24000, 26000, 28000, 30000 };

	// Map Names:
	public static final String[] mapNames = { "炼丹房", "天宫", "御花园", "御花园", "御花园", "天宫", "天宫", "天宫", "灵霄宝殿", "天宫", "格斗场", "格斗场",
			"如来圣地", "蓬莱阁", "五指山", "落马坡一", "落马坡二", "落马坡三", "落马坡四", "落马坡五", "落马坡六", "落马坡七", "落马坡八", "五指村", "村长房间",
			"黑风洞一", "黑风洞一", "黑风洞一", "黑风洞一", "黑风洞二", "黑风洞二", "黑风洞二", "黑风洞三", "盘山路一", "盘山路二", "盘山路三", "盘山路四", "盘山路五",
			"盘山路六", "盘山路七", "盘山路八", "花果山", "水帘洞一", "水帘洞二", "水帘洞三", "水帘洞四", "水帘洞五", "水帘洞六", "水帘洞七", "水帘洞八", "水帘洞九" };

	/**
	 * Each row is {title, description}; all five descriptions end with the same closing phrase.
	 */
	public static final String questInfo[][] = {
			{ "讨伐山贼", "帮助村民铲除山贼二十个。完成任务后奖励" },
			{ "讨伐骷髅兵", "近日，有大批骷髅兵出现，杀掉二十个，完成任务后奖励" },
			{ "讨伐虾兵", "帮助村民铲除虾兵二十个。完成任务后奖励" },
			{ "讨伐饕餮", "消灭二十个讨厌的饕餮。完成任务后奖励" },
			{ "讨伐黑熊", "去水帘洞，打死二十个黑熊怪。完成任务后奖励" }, };

	public static final String[] exclamations = { "好疼！", "啊！！" };

	// ARGB colours.
	public static final int[][] colorTable = { { 0xFF0062E9, 0xFF519EFF, 0xFFA9E6FF }, { 0xFFD55000, 0xFFFFB629, 0xFFFFFAA9 },
			{ 0xFFB0F0F0, 0xFF50A0D0, 0xFF4080C0, 0xFF2060A0 }, { 0xFFFFFAA2, 0xFFFFB022, 0xFFEC9701, 0xFFD84700 } };

}
