package com.renrelix.sospded2yyy;

/**
 * The skill table: one entry per skill id (0 is no skill) with the name, power, kind (1 magic,
 * 0 physical, 2 support), magic cost and teaching price that battles, menus and the skill shops
 * read. Skills in a row of three share an animation, and each one grows into the next.
 */
public class SkillTable {
	public static SkillTable[] skills = null;
	public static String[] descriptions = null;

	public String name;
	public int power;
	public int kind;
	public int cost;
	public int price;

	/**
	 * All five arrays are indexed by skill id and must stay the same length, because loadAll walks
	 * names.length and reads the others at each index.
	 */
	private static final String[] names = { "无",
			"火球", "烈焰", "炎爆", "冰锥", "冰风", "暴雪", "落雷", "雷暴", "天雷", "冲击波",
			"撕咬", "猛咬", "裂咬", "铁壁", "钢壁", "金刚壁", "吸血", "噬血", "血祭", "重击",
			"猛击", "崩山击", "毒雾", "剧毒", "腐蚀", "圣光", "风刃", "旋风", "龙卷", "石弹",
			"落石", "地裂", "光箭", "光矛", "审判", "黑洞", "守护", "流星", "魔力强化" };

	private static final short[] powers = { 0,
			30, 60, 100, 30, 60, 100, 35, 65, 110, 50,
			25, 50, 90, 0, 0, 0, 20, 40, 70, 40,
			70, 700, 20, 40, 250, 300, 30, 60, 100, 35,
			65, 110, 40, 75, 130, 400, 0, 400, 0 };

	private static final byte[] kinds = { 0,
			1, 1, 1, 1, 1, 1, 1, 1, 1, 0,
			0, 0, 0, 2, 2, 2, 1, 1, 1, 0,
			0, 0, 1, 1, 1, 1, 1, 1, 1, 0,
			0, 0, 1, 1, 1, 1, 2, 1, 2 };

	private static final byte[] costs = { 0,
			5, 10, 18, 5, 10, 18, 6, 12, 20, 8,
			3, 6, 10, 6, 10, 15, 8, 14, 22, 4,
			8, 14, 6, 10, 16, 20, 5, 10, 18, 5,
			10, 18, 8, 14, 24, 40, 12, 45, 0 };

	private static final String[] texts = { "",
			"喷出火球", "烈焰灼烧敌人", "猛烈的爆炎", "射出冰锥", "寒风冻伤敌人", "暴雪覆盖战场",
			"召来落雷", "雷暴连击", "天雷轰顶", "震荡的冲击波", "用牙撕咬", "猛力撕咬", "撕裂敌人",
			"提高防御", "大幅提高防御", "极大提高防御", "吸取敌人生命", "吸取更多生命", "以血换血",
			"沉重一击", "猛烈一击", "崩山裂石", "放出毒雾", "剧毒侵蚀", "腐蚀敌人", "圣光照耀",
			"风刃切割", "旋风卷起", "龙卷风暴", "投出石弹", "岩石落下", "大地开裂", "射出光箭",
			"投出光矛", "光之审判", "吞噬一切的黑洞", "守护自己", "召唤流星", "被动：魔法威力提高一半" };

	/**
	 * Builds the table once; later calls keep it.
	 */
	public static final void loadAll() {
		// Repeated calls return here and keep the objects of the first table.
		if (skills != null) {
			return;
		}
		SkillTable[] table = new SkillTable[names.length];
		for (int i = 0; i < names.length; i++) {
			table[i] = new SkillTable();
			table[i].name = names[i];
			table[i].power = powers[i];
			table[i].kind = kinds[i];
			table[i].cost = costs[i];
			// Skill 0 costs nothing. For skill 1 the price is 200 + 30 * 20 + 5 * 50 = 1050.
			table[i].price = i == 0 ? 0 : 200 + powers[i] * 20 + costs[i] * 50;
		}
		descriptions = texts;
		// skills is set last, so a non-null skills means descriptions is already set.
		skills = table;
	}

	/**
	 * Returns the skill that skillId grows into at this level, or 0. The first of a row grows at
	 * level 20 and the second at level 40; skills outside the rows of three never grow.
	 */
	public static final int upgradeSkill(int skillId, int level) {
		// Ids 10 and 26 stand alone between the rows. Ids above 35 never grow.
		if (skillId < 1 || skillId > 35 || skillId == 10 || skillId == 26) {
			return 0;
		}
		// step is the place within the row of three. Skill 12 gives (12 - 11) % 3 = 1 and grows
		// into 13 at level 40. Skill 27 gives 0 and grows at 20. A step of 2 never grows.
		int step = (skillId > 26 ? skillId - 27 : skillId > 10 ? skillId - 11 : skillId - 1) % 3;
		if (step == 0 && level >= 20 || step == 1 && level >= 40) {
			return skillId + 1;
		}
		return 0;
	}
}
