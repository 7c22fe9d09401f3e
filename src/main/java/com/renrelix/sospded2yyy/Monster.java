/*
 * Holds the per-type data tables and the state of one monster, meaning its stats, level,
 * experience, four skill slots and ten timed status-effect slots. The constructor seeds stats from
 * the base tables indexed by type. It may scale them down and roll skills, then calls growOneLevel
 * until the target level is reached and loads the sprite through loadMonster. Both growOneLevel
 * and tryLevelUp build a gain array of HP, magic, attack and defense from the growth tables, pass
 * it through applyPassiveSkills, add it, and then call clampStats before refilling HP and magic.
 * updateEffects ticks the parallel effect arrays that addStatusEffect fills.
 */
package com.renrelix.sospded2yyy;

import app.context.AppMain;
import app.game.ui.Image;

import java.io.DataInputStream;

public class Monster {
    /**
     * The two loaders copy these 16 bytes in front of every chunk they read from the sprite file,
     * so decodeImage gets header, chunk and footer in one array.
     */
    static byte[] pngHeader = {
        -119, 80, 78, 71, 13, 10, 26, 10, 0, 0,
        0, 13, 73, 72, 68, 82
    };
    /**
     * The loaders copy these 12 bytes directly after the chunk bytes.
     */
    static byte[] pngFooter = {
        0, 0, 0, 0, 73, 69, 78, 68, -82, 66,
        96, -126
    };

    public static final String[] elementNames = {
        "兽", "物质", "龙", "鸟", "恶魔", "魔王"
    };

    /**
     * Indexed by typeIndex in the constructor; its 50 entries line up with the 50 entries of each
     * per-type stat and growth table below, so valid type indices are 0 to 49.
     */
    public static final String[] monsterNames = {
        "真眼魔", "鹿角兔", "逆鬃怪", "剑齿虎", "红暴熊", "狼人", "牛头人", "蝎飞狮",
        "独角兽", "芬克斯", "破坏神", "活茶壶", "铁傀儡", "血傀儡", "盾卫者", "土元素",
        "水元素", "火元素", "风元素", "巨神兵", "暗巫妖", "宝宝龙", "小火龙", "龙龟",
        "魔暴龙", "双足龙", "蓝龙", "仙女龙", "多拉克", "黄金龙", "堕天者", "陆行鸟",
        "四翼隼", "恐鸟", "鹰身人", "白首雕", "鸡蛇兽", "狮鹫兽", "乌鸦神", "火凤凰",
        "大天使", "南瓜头", "魔杰克", "魅魔", "萨特魔", "囚魂魔", "鬼骑士", "蟾王",
        "凡塔", "梦魇"
    };

    public static final String[] jobNames = {
        "战士", "法师", "牧师", "盗贼"
    };

    public static final String[] skillDescriptions = {
        "拥有野蛮冲撞技能", "拥有传送技能", "拥有圣光闪烁技能", "拥有开锁的技能"
    };

    public static final String[] skillNames = {
        "冲撞", "传送", "圣光", "开锁"
    };

    /**
     * Base HP per type; the constructor adds 10 to it, and since it is a byte table each entry is
     * at most 127. Entries at multiples of ten (0, 10, 20, 30, 40) are the types the constructor
     * gives tier 5.
     */
    public static final byte[] baseHp = {
        100, 45, 50, 55, 60, 65, 70, 75, 80, 85,
        100, 30, 35, 40, 45, 50, 55, 60, 65, 70,
        100, 60, 65, 70, 75, 80, 85, 90, 95, 100,
        100, 35, 40, 45, 50, 55, 60, 65, 70, 75,
        100, 25, 30, 35, 40, 45, 50, 55, 60, 65
    };

    public static final byte[] baseMagic = {
        0, 15, 20, 15, 20, 15, 30, 30, 30, 25,
        0, 22, 24, 33, 34, 32, 30, 45, 30, 45,
        0, 12, 14, 16, 18, 16, 15, 13, 26, 28,
        0, 15, 15, 20, 20, 25, 25, 30, 30, 35,
        0, 25, 30, 35, 40, 45, 50, 55, 60, 65
    };

    public static final byte[] baseAttack = {
        10, 12, 12, 12, 20, 35, 20, 15, 20, 25,
        10, 10, 11, 12, 13, 14, 15, 16, 17, 18,
        10, 14, 14, 14, 14, 14, 14, 14, 14, 14,
        10, 12, 13, 14, 15, 16, 17, 18, 19, 20,
        10, 10, 11, 12, 13, 14, 15, 16, 17, 18
    };

    public static final byte[] baseDefense = {
        0, 11, 11, 20, 20, 11, 15, 15, 20, 25,
        0, 10, 11, 12, 13, 14, 15, 16, 17, 18,
        0, 15, 14, 13, 15, 22, 25, 26, 27, 27,
        0, 12, 13, 14, 15, 16, 17, 18, 19, 20,
        0, 10, 11, 12, 13, 14, 15, 16, 17, 18
    };

    /**
     * Per-level HP gain for each type, read by growOneLevel and tryLevelUp before
     * applyPassiveSkills adds its bonuses. For example, type 1 gains 1 HP, 4 magic, 1 attack and 4
     * defense per level across the four growth tables.
     */
    public static final byte[] hpGrowth = {
        40, 1, 6, 4, 10, 14, 18, 21, 20, 23,
        20, 1, 4, 4, 6, 8, 13, 15, 18, 25,
        20, 4, 2, 6, 6, 10, 14, 17, 20, 29,
        25, 3, 3, 8, 8, 11, 12, 15, 18, 23,
        40, 4, 6, 8, 10, 14, 14, 17, 24, 25
    };

    public static final byte[] magicGrowth = {
        10, 4, 5, 7, 4, 4, 12, 17, 12, 22,
        10, 1, 3, 2, 4, 6, 11, 15, 8, 17,
        10, 1, 5, 4, 9, 12, 14, 19, 22, 25,
        25, 2, 2, 7, 6, 8, 6, 7, 17, 13,
        10, 4, 2, 2, 9, 10, 8, 10, 20, 27
    };

    public static final byte[] attackGrowth = {
        30, 1, 2, 4, 10, 14, 10, 12, 22, 23,
        40, 4, 4, 8, 10, 13, 13, 15, 22, 27,
        40, 4, 3, 6, 6, 6, 8, 8, 9, 20,
        25, 3, 5, 3, 8, 11, 16, 19, 18, 27,
        30, 1, 5, 8, 5, 7, 17, 20, 15, 14
    };

    public static final byte[] defenseGrowth = {
        20, 4, 2, 7, 6, 8, 12, 12, 16, 22,
        30, 4, 4, 8, 10, 13, 13, 15, 22, 21,
        30, 1, 5, 6, 9, 12, 16, 18, 21, 18,
        25, 2, 5, 4, 8, 10, 16, 19, 17, 27,
        20, 1, 2, 4, 6, 9, 11, 13, 13, 26
    };

    /**
     * The constructor picks a row from 0 to 8 for slot 0 and from 0 to 5 for slot 1, and a column
     * from 0 to 4. Row 0, row 1 and any zero entry all give skill id 0, which means no skill.
     */
    public static final byte[][] skillSlotTable = {
        {
            0, 0, 0, 0, 0
        },
        {
            0, 0, 0, 0, 0
        },
        {
            2, 5, 8, 0, 0
        },
        {
            12, 15, 18, 0, 0
        },
        {
            21, 24, 26, 0, 0
        },
        {
            28, 31, 34, 0, 0
        },
        {
            36, 24, 0, 0, 0
        },
        {
            37, 25, 0, 0, 0
        },
        {
            38, 25, 0, 0, 0
        }
    };


    public static final String[] genderNames = {
        "母", "公"
    };

    /**
     * rollSkillEffect chooses a row from the category and level it is given, and picks the column
     * at random from 0 to 4.
     */
    public static final byte[][] skillEffectTable = {
        {
            1, 21, 2, 41, 21
        },
        {
            41, 32, 2, 21, 41
        },
        {
            11, 12, 31, 41, 12
        },
        {
            32, 42, 22, 21, 24
        },
        {
            42, 32, 42, 22, 21
        },
        {
            4, 3, 13, 32, 33
        },
        {
            14, 24, 15, 34, 46
        },
        {
            35, 45, 16, 5, 16
        },
        {
            6, 26, 36, 27, 27
        },
        {
            7, 17, 37, 48, 19
        },
        {
            37, 47, 48, 9, 19
        },
        {
            8, 28, 18, 39, 49
        },
        {
            18, 48, 29, 39, 49
        },
        {
            8, 28, 18, 39, 49
        },
        {
            18, 48, 29, 39, 49
        },
        {
            23, 25, 38, 43, 44
        },
        {
            13, 3, 23, 33, 43
        }
    };

    public static final byte[][] zoneMonsters = {
        {
            1, 21, 2, 1, 21, 2, 1, 21
        },
        {
            2, 12, 23, 32, 42, 3, 2, 22
        },
        {
            3, 24, 35, 43, 44, 4, 15, 14
        },
        {
            45, 46, 5, 25, 36, 35, 6, 5
        },
        {
            7, 17, 27, 37, 47, 6, 16, 26
        },
        {
            7, 28, 18, 38, 27, 17, 39, 38
        },
        {
            14, 24, 15, 34, 24, 15, 34, 24
        },
        {
            25, 35, 45, 16, 5, 45, 16, 5
        },
        {
            6, 26, 36, 46, 27, 36, 46, 27
        },
        {
            7, 17, 27, 37, 47, 57, 7, 17
        },
        {
            8, 28, 18, 38, 28, 18, 38, 8
        },
        {
            8, 39, 49, 48, 8, 39, 49, 48
        },
        {
            9, 19, 29, 39, 49, 19, 29, 39
        }
    };

    public static final byte[] zoneLevels = {
        4, 10, 16, 26, 31, 36, 0, 0, 0, 0,
        41, 41, 41
    };

    public static final byte[] normalTypes = {
        10, 11, 12, 13, 12, 13, 14, 15, 10, 10,
        45, 47, 47
    };

    public static final byte[] hardTypes = {
        60, 8, 10, 14, 15, 16, 20, 22, 25, 79,
        35, 40, 50, 11
    };

    public static final byte[] normalVariants = {
        12, 22, 32, 42, 3, 13, 33, 43, 0, 0,
        0, 0, 10
    };

    public static final byte[] hardVariants = {
        32, 23, 2, 0, 14, 43, 33, 47, 28, 40,
        40, 19, 0, 15
    };

    public static final byte[][] dropTable = {
        {
            49, 19
        },
        {
            3, -5
        },
        {
            1, -2
        },
        {
            2, -3
        },
        {
            3, -2
        },
        {
            4, -3
        },
        {
            4, -4
        },
        {
            6, 19
        },
        {
            7, 38
        },
        {
            8, 48
        },
        {
            20, 21
        },
        {
            12, -3
        },
        {
            13, -1
        },
        {
            11, -3
        },
        {
            13, -3
        },
        {
            14, -5
        },
        {
            15, -4
        },
        {
            16, 32
        },
        {
            17, 24
        },
        {
            18, 28
        },
        {
            9, 11
        },
        {
            22, -2
        },
        {
            25, -5
        },
        {
            21, -5
        },
        {
            22, -5
        },
        {
            23, -3
        },
        {
            23, -1
        },
        {
            26, 36
        },
        {
            27, 15
        },
        {
            28, 39
        },
        {
            29, 39
        },
        {
            0, -4
        },
        {
            34, -1
        },
        {
            32, -2
        },
        {
            33, -1
        },
        {
            33, -2
        },
        {
            34, -2
        },
        {
            36, 25
        },
        {
            37, 3
        },
        {
            38, 46
        },
        {
            30, 31
        },
        {
            44, -4
        },
        {
            41, -2
        },
        {
            42, -2
        },
        {
            43, -2
        },
        {
            44, -1
        },
        {
            43, -1
        },
        {
            46, 29
        },
        {
            47, 5
        },
        {
            48, 9
        },
        {
            0, 0
        }
    };

    public static final byte[][] fusionTable = {
        {
            0, 0, 0, 0, 0, 0
        },
        {
            1, 3, 2, 4, 4, 9
        },
        {
            2, 2, 3, 5, 1, 9
        },
        {
            3, 4, 4, 4, 1, 9
        },
        {
            4, 6, 5, 6, 3, 9
        },
        {
            5, 7, 6, 2, 4, 9
        },
        {
            6, 5, 7, 8, 5, 9
        },
        {
            7, 8, 8, 1, 6, 9
        },
        {
            8, 9, 9, 5, 7, 9
        },
        {
            9, 7, 9, 8, 8, 9
        },
        {
            10, 10, 10, 10, 10, 10
        },
        {
            14, 11, 13, 12, 14, 19
        },
        {
            11, 12, 11, 13, 13, 19
        },
        {
            12, 13, 14, 14, 11, 19
        },
        {
            13, 14, 15, 15, 15, 19
        },
        {
            12, 15, 16, 16, 12, 19
        },
        {
            15, 16, 12, 17, 17, 19
        },
        {
            16, 17, 18, 18, 18, 19
        },
        {
            17, 18, 19, 19, 18, 19
        },
        {
            18, 19, 17, 19, 16, 19
        },
        {
            20, 20, 20, 20, 20, 20
        },
        {
            22, 21, 21, 22, 23, 29
        },
        {
            23, 21, 22, 24, 24, 29
        },
        {
            26, 22, 25, 21, 21, 29
        },
        {
            25, 26, 24, 25, 22, 29
        },
        {
            26, 23, 25, 23, 22, 29
        },
        {
            25, 24, 26, 26, 25, 29
        },
        {
            27, 25, 27, 27, 26, 29
        },
        {
            26, 26, 28, 25, 27, 29
        },
        {
            27, 27, 29, 28, 27, 29
        },
        {
            30, 30, 30, 30, 30, 30
        },
        {
            32, 32, 32, 31, 32, 39
        },
        {
            33, 33, 32, 32, 33, 39
        },
        {
            34, 35, 33, 33, 34, 39
        },
        {
            32, 36, 34, 34, 31, 39
        },
        {
            36, 34, 35, 35, 35, 39
        },
        {
            37, 33, 34, 36, 36, 39
        },
        {
            38, 36, 36, 37, 38, 39
        },
        {
            39, 37, 37, 38, 37, 39
        },
        {
            37, 38, 37, 39, 38, 39
        },
        {
            40, 40, 40, 40, 40, 40
        },
        {
            42, 42, 43, 41, 41, 49
        },
        {
            44, 43, 44, 46, 42, 49
        },
        {
            46, 44, 41, 42, 43, 49
        },
        {
            45, 45, 42, 41, 44, 49
        },
        {
            41, 46, 42, 43, 45, 49
        },
        {
            42, 47, 41, 42, 46, 49
        },
        {
            46, 48, 45, 46, 47, 49
        },
        {
            49, 49, 47, 44, 48, 49
        },
        {
            48, 49, 46, 45, 49, 49
        },
        {
            0, 0, 0, 0, 0, 0
        }
    };

    public String name = "";

    public byte level = 0;

    /**
     * Index into every per-type table; the constructor narrows it to a byte, so it must stay
     * within 0 to 49.
     */
    public byte typeIndex = 0;

    /**
     * Set by the constructor to 5 when the type is a multiple of ten, otherwise to the type
     * divided by ten; for example, type 23 gives tier 2 and type 30 gives tier 5.
     */
    public byte tier = 0;

    public byte colorVariant = 0;

    /**
     * tryLevelUp compares this with level*8+1000 and resets it to 0 on each level gained.
     */
    public int experience = 0;

    public int attack = 0;

    public int defense = 0;

    public int currentHp = 0;

    public int maxHp = 0;

    /**
     * Set equal to magic each time the monster is refilled, in the constructor and in both
     * level-up paths.
     */
    public int magicSnapshot = 0;

    public int magic = 0;

    /**
     * Starts at 80. growOneLevel subtracts 2 while the value is above 10, and tryLevelUp adds 2
     * with a cap of 100.
     */
    public byte happiness = 0;

    public short speed = 0;

    /**
     * Rolled from 0 to 3, which matches the element ids handled by getElementMultiplier.
     */
    public byte element = 0;

    public Image sprite = null;

    /**
     * updateEffects clears this at the start of each update.
     */
    public boolean hasActed = false;

    /**
     * Parallel with effectValues and effectTurns across ten slots; a type of 0 marks a free slot.
     */
    public int[] effectTypes = new int[10];

    public int[] effectValues = new int[10];

    public int[] effectTurns = new int[10];

    /**
     * Four skill slots, where 0 means empty. releaseResources sets this to null, after which
     * hasSkill, clampStats and the level methods can no longer run on this monster.
     */
    public int[] skillIds = new int[4];

    public int[] bonusSlots = new int[20];

    /**
     * Construct a monster of a given type and level and roll its base stats; optionally roll skills.
     * Seeds stats from tables, scales them to 75-95% unless preset, then grows one level at a time up to the desired level.
     * @param type monster type index
     * @param levelParam desired level
     * @param preset if true, skip the random stat scaling and skill rolls
     */
    public Monster(int type, int levelParam, boolean preset) {
        // The cast to byte means a level above 127 wraps to a negative value, and then the growth
        // loop below does not run.
        byte targetLevel = (byte) levelParam;
        // Starting at level 1 means the loop runs targetLevel-1 times; for example, a target of 5
        // makes four growOneLevel calls and ends at level 5.
        this.level = 1;
        this.typeIndex = (byte) type;
        this.name = monsterNames[this.typeIndex];
        this.colorVariant = (byte) Engine.randomInt(0, 1);
        this.maxHp = baseHp[this.typeIndex] + 10;
        this.magic = baseMagic[this.typeIndex];
        this.currentHp = this.maxHp;
        this.magicSnapshot = this.magic;
        this.happiness = 80;
        this.attack = baseAttack[this.typeIndex];
        this.defense = baseDefense[this.typeIndex];
        this.element = (byte) Engine.randomInt(0, 3);
        this.speed = (short) Engine.randomInt(0, 30);
        // The tier is worked out from the type alone, before any scaling or growth takes place.
        this.tier = (byte) (this.typeIndex % 10 == 0 ? 5 : this.typeIndex / 10);
        if (!preset) {
            int idx;
            // Each stat is multiplied before it is divided so that integer precision holds. For
            // example, type 1 HP is 45+10=55, and a roll of 80 gives 55*80/100=44.
            this.maxHp = this.maxHp * Engine.randomInt(75, 95) / 100;
            this.magic = this.magic * Engine.randomInt(75, 95) / 100;
            this.attack = this.attack * Engine.randomInt(75, 95) / 100;
            this.defense = this.defense * Engine.randomInt(75, 95) / 100;
            // Clears all four slots before rolling, so only slots 0 and 1 can hold a skill here.
            for (idx = 0; idx < 4; ++idx) {
                this.skillIds[idx] = 0;
            }
            // A row of 0 leaves slot 0 empty.
            int rowA = Engine.randomInt(0, 8);
            if (rowA > 0) {
                this.skillIds[0] = skillSlotTable[rowA][Engine.randomInt(0, 4)];
            }
            int rowB = Engine.randomInt(0, 5);
            // Slot 1 is filled only when rowB is above 0 and a roll from 1 to 100 comes out under
            // 30.
            if (rowB > 0 && Engine.randomInt(1, 100) < 30) {
                this.skillIds[1] = skillSlotTable[rowB][Engine.randomInt(0, 4)];
            }
            // Keeps the two rolled slots from holding the same skill; if both are 0, the slot
            // stays 0.
            if (this.skillIds[1] == this.skillIds[0]) {
                this.skillIds[1] = 0;
            }
        }
        // rolled but the result is unused
        Engine.randomInt(0, this.level * 5);
        // Each step runs a full growOneLevel, which also refills HP and magic, so a monster built
        // above level 1 starts at full HP.
        for (int idx = 1; idx < targetLevel; ++idx) {
            this.growOneLevel();
        }
        // The type index is used directly as the sprite index in the sprite file.
        this.sprite = loadMonster(type);
    }

    /**
     * Provide an elemental modifier x1000 for two element IDs (0-3).
     * @param attacker element of attacking side
     * @param defender element of target side
     * @return int multiplier (1000 neutral, 1500 strong, 500 weak).
     */
    public static final int getElementMultiplier(int attacker, int defender) {
        // Returns a per-mille factor. The advantages form a cycle where 1 beats 0, 0 beats 3, 3
        // beats 2 and 2 beats 1, each giving 1500, and each reversed pair gives 500. Pairs not
        // listed, such as the same element, 0 against 2 or 1 against 3, stay at 1000.
        int multiplier = 1000;
        if (attacker == 1 && defender == 0) {
            multiplier = 1500;
        } else if (attacker == 0 && defender == 1) {
            multiplier = 500;
        } else if (attacker == 0 && defender == 3) {
            multiplier = 1500;
        } else if (attacker == 3 && defender == 0) {
            multiplier = 500;
        } else if (attacker == 3 && defender == 2) {
            multiplier = 1500;
        } else if (attacker == 2 && defender == 3) {
            multiplier = 500;
        } else if (attacker == 2 && defender == 1) {
            multiplier = 1500;
        } else if (attacker == 1 && defender == 2) {
            multiplier = 500;
        }
        return multiplier;
    }

    /**
     * Decode a monster PNG from mon.p by index with fixed header/footer padding.
     * @param id monster sprite index
     * @return Image instance or null if load fails.
     */
    public static final Image loadMonster(int id) {
        Image image = null;
        // try-with-resources closes the stream on both the success and the failure path.
        try (DataInputStream stream = new DataInputStream(AppMain.openResource("".getClass(), "/mon.p"))) {
            // The file opens with a table of two-byte entries, one per id, so skipping id*2 bytes
            // reaches entry id.
            stream.skip(id << 1);
            // The entry gives an offset counted from the byte after the entry. For id 3, the
            // method skips 6 bytes, reads the offset from bytes 6 and 7, and then skips that many
            // bytes from byte 8.
            stream.skip(stream.readUnsignedShort());
            // The chunk starts with its two-byte length, followed by the chunk bytes.
            short length = stream.readShort();
            byte[] data = new byte[pngHeader.length + length + pngFooter.length];
            // The chunk bytes are read into the middle of the array, which leaves room on both
            // sides for the fixed header and footer copied next.
            stream.read(data, pngHeader.length, length);
            System.arraycopy(pngHeader, 0, data, 0, pngHeader.length);
            // The footer is placed directly after the chunk, at offset header length + length.
            System.arraycopy(pngFooter, 0, data, length + pngHeader.length, pngFooter.length);
            image = Image.decodeImage(data, 0, data.length);
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("MosterID=").append(id).append("; ").append(e).toString());
        }
        return image;
    }

    /**
     * Decode a PNG from a specified resource file by index with fixed header/footer padding.
     * @param id sprite index
     * @param resource resource path string
     * @return Image instance or null if load fails.
     */
    public static final Image loadMonsterFromResource(int id, String resource) {
        Image image = null;
        // Reads the same index, offset and length layout as loadMonster, but from the path the
        // caller supplies.
        try (DataInputStream stream = new DataInputStream(AppMain.openResource(resource.getClass(), resource))) {
            stream.skip(id << 1);
            stream.skip(stream.readUnsignedShort());
            short length = stream.readShort();
            byte[] data = new byte[pngHeader.length + length + pngFooter.length];
            stream.read(data, pngHeader.length, length);
            System.arraycopy(pngHeader, 0, data, 0, pngHeader.length);
            System.arraycopy(pngFooter, 0, data, length + pngHeader.length, pngFooter.length);
            image = Image.decodeImage(data, 0, data.length);
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("ID=").append(id).append("; ").append(e).toString());
        }
        return image;
    }

    /**
     * Adjust growth deltas based on known skills.
     * @param monster source monster
     * @param stats growth array [hp,magic,attack,defense] to modify
     * @return Modified stats array (same instance).
     */
    public static final int[] applyPassiveSkills(Monster monster, int[] stats) {
        // Changes the array in place, in the order HP, magic, attack, defense, and returns that
        // same array. For example, a monster with skills 44 and 42 gains HP +1 and attack +1+2=3
        // on top of the table values.
        if (monster.hasSkill(44)) {
            stats[0]++;
            stats[2]++;
        }
        if (monster.hasSkill(43)) {
            stats[3]++;
            stats[2]++;
        }
        if (monster.hasSkill(45)) {
            stats[1] += 2;
        }
        if (monster.hasSkill(40)) {
            stats[0] += 2;
        }
        if (monster.hasSkill(41)) {
            stats[3] += 2;
        }
        if (monster.hasSkill(42)) {
            stats[2] += 2;
        }
        return stats;
    }

    /**
     * Select an ID from skillEffectTable based on category and level, using a random column.
     * @param typeIdx category
     * @param level level threshold input
     * @param extra unused
     * @return ID from skillEffectTable, or 0 if none.
     */
    public static final int rollSkillEffect(int typeIdx, int level, int extra) {
        // The column is drawn once before the category dispatch, so whichever row is chosen uses
        // the same random column.
        int pick = Engine.randomInt(0, 4);
        // Maps category and level to a row. For example, category 7 uses row 3 below level 3 and
        // row 4 from level 3 up, while category 8 below level 4 also uses row 4. Any category not
        // listed here, such as 0 to 5 or 18 and above, returns 0.
        int result = typeIdx == 6 && level <= 5 ? (int) skillEffectTable[0][pick] : typeIdx == 6 && level > 5 ? (int) skillEffectTable[1][pick] : typeIdx == 7 && level < 3 ? (int) skillEffectTable[3][pick] : typeIdx == 7 && level >= 3 ? (int) skillEffectTable[4][pick] : typeIdx == 8 && level < 4 ? (int) skillEffectTable[4][pick] : typeIdx == 8 ? (int) skillEffectTable[5][pick] : typeIdx == 9 ? (int) skillEffectTable[6][pick] : typeIdx == 11 ? (int) skillEffectTable[2][pick] : typeIdx == 12 ? (int) skillEffectTable[7][pick] : typeIdx == 13 ? (int) skillEffectTable[8][pick] : typeIdx == 14 && level < 3 ? (int) skillEffectTable[9][pick] : typeIdx == 14 && level >= 3 ? (int) skillEffectTable[10][pick] : typeIdx == 15 && level < 4 ? (int) skillEffectTable[11][pick] : typeIdx == 15 && level >= 4 ? (int) skillEffectTable[12][pick] : typeIdx == 16 && level < 4 ? (int) skillEffectTable[13][pick] : typeIdx == 16 && level >= 4 ? (int) skillEffectTable[14][pick] : typeIdx == 10 ? (int) skillEffectTable[15][pick] : typeIdx == 17 ? (int) skillEffectTable[16][pick] : 0;
        return result;
    }

    /**
     * Grow one level without dialogs; update stats and reset HP/MP.
     */
    public final void growOneLevel() {
        int[] gains;
        // At level 99 the method does nothing at all, so extra calls from the constructor have no
        // effect.
        if (this.level < 99) {
            ++this.level;
            // Falls by 2 per level until it reaches 10 or less. Starting from 80, it reaches 10
            // after 35 levels and stays there.
            if (this.happiness > 10) {
                this.happiness = (byte) (this.happiness - 2);
            }
            gains = new int[]{
                hpGrowth[this.typeIndex], magicGrowth[this.typeIndex], attackGrowth[this.typeIndex], defenseGrowth[this.typeIndex]
            };
            // Passive skills act here as well, so a monster built at a high level already has
            // skill-boosted stats.
            applyPassiveSkills(this, gains);
            int hpGain = gains[0];
            int magicGain = gains[1];
            int attackGain = gains[2];
            int defenseGain = gains[3];
            this.maxHp = hpGain + this.maxHp;
            this.magic += magicGain;
            this.attack += attackGain;
            this.defense = defenseGain + this.defense;
            // Clamps first and refills afterwards, so currentHp never exceeds the capped maxHp.
            this.clampStats();
            this.currentHp = this.maxHp;
            this.magicSnapshot = this.magic;
        }
    }

    /**
     * Level the monster up once it has enough experience, showing the stat gains and learning skills.
     * @param announce whether new skills may be learned (and announced)
     */
    public final void tryLevelUp(boolean announce) {
        // From level 80 up, experience is pinned one below the threshold, so the monster can no
        // longer level through this method; at level 80 that value is 1639.
        if (this.level >= 80) {
            this.experience = this.level * 8 + 999;
        } else if (this.experience >= this.level * 8 + 1000) {
            this.experience = 0;
            ++this.level;
            int[] stats = new int[]{
                hpGrowth[this.typeIndex], magicGrowth[this.typeIndex], attackGrowth[this.typeIndex], defenseGrowth[this.typeIndex]
            };
            applyPassiveSkills(this, stats);
            int hpGain = stats[0];
            int magicGain = stats[1];
            int attackGain = stats[2];
            int defenseGain = stats[3];
            // The animation and the dialog showing the gains are shown before the stats change,
            // using the gain values computed just above.
            BattleScreen.fightSprite.setAnimation(8, true);
            BattleScreen.fightSprite.draw(Engine.graphics, Engine.screenHeight >> 1, 160);
            BattleScreen.dialog.showDialog(BattleScreen.levelUpBox, new StringBuffer().append("R").append(this.name).append("N升级|生命+").append(hpGain).append("|魔法+").append(magicGain).append("|攻击+").append(attackGain).append("|防御+").append(defenseGain).append("|亲和+2").toString());
            Engine.refreshKeyEdges();
            // Unlike growOneLevel, this path raises happiness, capped at 100.
            this.happiness = (byte) (this.happiness + 2);
            if (this.happiness > 100) {
                this.happiness = 100;
            }
            this.maxHp = hpGain + this.maxHp;
            this.magic = this.magic + magicGain;
            this.attack = this.attack + attackGain;
            this.defense = defenseGain + this.defense;
            // SkillTable.upgradeSkill is asked about each slot at the new level. A positive result
            // replaces the slot only when announce is true, so a call with announce false learns
            // nothing.
            for (int idx = 0; idx < 4; ++idx) {
                int learned = SkillTable.upgradeSkill(this.skillIds[idx], this.level);
                if (learned > 0 && announce) {
                    this.skillIds[idx] = learned;
                    BattleScreen.promptChoice(-1, new StringBuffer().append("R").append(this.name).append("N学会了新技能B").append(SkillTable.skills[learned].name).append("N").toString());
                }
            }
            // If two slots hold the same id, the earlier slot is cleared, since the later one no
            // longer matches once the earlier is 0. For example, {5,5,0,0} becomes {0,5,0,0}.
            for (int idx = 0; idx < 4; ++idx) {
                for (int otherIdx = 0; otherIdx < 4; ++otherIdx) {
                    if (this.skillIds[otherIdx] == this.skillIds[idx] && otherIdx != idx) {
                        this.skillIds[idx] = 0;
                    }
                }
            }
            // clampStats removes duplicates again, in the opposite order, before HP and magic are
            // refilled.
            this.clampStats();
            this.currentHp = this.maxHp;
            this.magicSnapshot = this.magic;
        }
    }

    /**
     * Clamp core stats to 999 and dedupe skill slots.
     */
    public final void clampStats() {
        // Caps the four core stats at 999. currentHp is not capped here; callers set it from maxHp
        // afterwards.
        if (this.maxHp > 999) {
            this.maxHp = 999;
        }
        if (this.magic > 999) {
            this.magic = 999;
        }
        if (this.attack > 999) {
            this.attack = 999;
        }
        if (this.defense > 999) {
            this.defense = 999;
        }
        // Clears the later slot of a duplicate pair, so {5,5,0,0} becomes {5,0,0,0}. Empty slots
        // that match each other are set to 0 again, which changes nothing.
        for (int idx = 0; idx < 4; ++idx) {
            for (int otherIdx = 0; otherIdx < 4; ++otherIdx) {
                if (this.skillIds[idx] == this.skillIds[otherIdx] && idx != otherIdx) {
                    this.skillIds[otherIdx] = 0;
                }
            }
        }
    }

    /**
     * Check whether the monster knows a given skill ID.
     * @param skillId skill to find
     * @return boolean true if present.
     */
    public final boolean hasSkill(int skillId) {
        // Scans all four slots. Because an empty slot holds 0, hasSkill(0) returns true whenever
        // any slot is free.
        for (int idx = 0; idx < 4; ++idx) {
            if (this.skillIds[idx] != skillId) continue;
            return true;
        }
        return false;
    }

    /**
     * Add or overwrite a status effect entry.
     * @param type effect type id
     * @param value magnitude
     * @param turns duration
     */
    public final void addStatusEffect(int type, int value, int turns) {
        // The first loop picks the last empty slot. The second loop then replaces that choice with
        // the last slot already holding this type, so adding a type again refreshes it rather than
        // duplicating it. If no slot is empty and none matches, slot 0 is overwritten.
        int slot = 0;
        for (int idx = 0; idx < 10; ++idx) {
            if (this.effectTypes[idx] == 0) {
                slot = idx;
            }
        }
        for (int idx = 0; idx < 10; ++idx) {
            if (this.effectTypes[idx] == type) {
                slot = idx;
            }
        }
        this.effectTypes[slot] = type;
        this.effectValues[slot] = value;
        this.effectTurns[slot] = turns;
    }

    /**
     * Advance status effect timers, apply damage/stat effects, and clear expired entries.
     */
    public final void updateEffects() {
        this.hasActed = false;
        for (int idx = 0; idx < 10; ++idx) {
            // Timers count down to -1, and the entry is cleared on the update where it reaches -1.
            // For example, turns=1 acts on two updates: first the timer drops to 0, then to -1.
            if (this.effectTurns[idx] >= 0) {
                --this.effectTurns[idx];
            }
            if (this.effectTypes[idx] == 1) {
                // Type 1 removes maxHp/50 per update but never drops HP below 1; for example, a
                // maxHp of 500 loses 10 per tick.
                this.currentHp -= this.maxHp / 50;
                if (this.currentHp < 1) {
                    this.currentHp = 1;
                }
                if (this.effectTurns[idx] < 0) {
                    this.effectTypes[idx] = 0;
                }
            } else if (this.effectTypes[idx] == 2) {
            } else if (this.effectTypes[idx] == 3) {
                // Type 3 subtracts its stored value every update with no floor, so HP can reach 0
                // or go below it.
                this.currentHp -= this.effectValues[idx];
            } else if (this.effectTypes[idx] == 4) {
            } else if (this.effectTypes[idx] == 5) {
                // Type 5 subtracts its value from defense only once, on the update when its timer
                // expires.
                if (this.effectTurns[idx] < 0) {
                    this.defense -= this.effectValues[idx];
                }
            } else if (this.effectTypes[idx] == 7) {
                // Type 7 is removed as soon as current HP differs from the value stored with it.
                if (this.currentHp != this.effectValues[idx]) {
                    this.effectTypes[idx] = 0;
                }
            } else if (this.effectTypes[idx] == 8) {
                // Type 8 subtracts its value from attack only once, at expiry.
                if (this.effectTurns[idx] < 0) {
                    this.attack -= this.effectValues[idx];
                }
            } else if (this.effectTypes[idx] == 9) {
                // 25% chance to add a random status effect to this monster
                if (Engine.randomInt(0, 100) < 25) {
                    // Adds a type 1 to 3 effect whose magnitude runs from 1% to 5% of current HP;
                    // for example, 400 HP gives 4 to 20. If the new entry lands in a slot not yet
                    // visited, it ticks during this same update.
                    this.addStatusEffect(Engine.randomInt(1, 3), Engine.randomInt(this.currentHp / 100, this.currentHp / 20), Engine.randomInt(1, 3));
                }
            }
            // This shared expiry check clears every effect type whose timer has passed below zero.
            if (this.effectTurns[idx] < 0) {
                this.effectTypes[idx] = 0;
            }
        }
    }

    /**
     * Clear heavy references to release memory.
     */
    public final void releaseResources() {
        // After this call, sprite, skillIds and bonusSlots are null, so it belongs at the point
        // where the monster is discarded.
        this.sprite = null;
        this.skillIds = null;
        this.bonusSlots = null;
    }

    /**
     * Sum the growth table values to compute a monster's innate stat total.
     * @return int total growth score.
     */
    public final int getStatTotal() {
        // Sums the raw growth entries without passive-skill bonuses; for example, type 1 gives
        // 1+4+1+4=10.
        return 0 + hpGrowth[this.typeIndex] + magicGrowth[this.typeIndex] + attackGrowth[this.typeIndex] + defenseGrowth[this.typeIndex];
    }
}
