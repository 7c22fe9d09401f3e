package com.renrelix.sospded2yyy;

import app.game.ui.Display;
import app.game.ui.Image;

public class Game
  implements Runnable
{
  // Canvas and UI Components
  public static Screen buffer;
  public static ChoiceDialog dialog = null;
  public static Menu menu = null;
  public static Menu actionPanel = null;
  public static Menu activeScene = null;
  public static Menu backup = null;
  public static Menu frameImage = null;
  public static AudioPlayer player = null;
  public static Image digitFont = null;
  public static Image hudLayer = null;
  public static Image heroImage = null;
  public static Image background = null;
  public static Image backLayer = null;
  public static Image backdrop = null;
  public static Sprite[] arrowImages = new Sprite[4];
  public static Sprite effectTimeline = null;
  public static Sprite battleMap = null;
  public static Sprite attackSequence = null;
  
  // Game Variables
  public static int gold = 0;               // Player's money
  public static int encounterTimer = 35;
  public static Monster[] party = new Monster[3];  // Active party members (max 3)
  public static Monster[] storage = new Monster[20]; // Stored monsters (max 20)
  public static short[] itemCounts;         // Item inventory quantities
  public static int alignment;
  
  // Screen Dimensions
  public static short screenWidth;
  public static short maxX;
  public static short maxY;
  public static short canvasWidth;
  public static short displayWidth;
  
  // State Flags
  public static boolean isShopOpen;
  
  // Lookup Tables
  public static final String[] itemNames;
  
  // Offering value of each item
  public static final int[] itemSellPrices;

  public Game(Display display)
  {
    try
    {
      buffer = Screen.create(maxX, maxY, 0, 0);
      display.setCurrent(buffer);
      dialog = new ChoiceDialog(buffer);
      player = new AudioPlayer(canvasWidth, displayWidth);
      background = Image.load("/title0.png");
      backLayer = Image.load("/title1.png");
      backdrop = Image.load("/bag.png");
      battleMap = new Sprite("blood");
      effectTimeline = new Sprite("ui");
      digitFont = Image.load("/num1.png");
      hudLayer = Image.load("/num2.png");
      heroImage = Image.load("/num3.png");
      arrowImages[0] = new Sprite("ary");
      arrowImages[1] = arrowImages[0].copy();
      arrowImages[2] = arrowImages[0].copy();
      arrowImages[3] = arrowImages[0].copy();
      arrowImages[0].setAnimation(0, true);
      arrowImages[1].setAnimation(1, true);
      arrowImages[2].setAnimation(2, true);
      arrowImages[3].setAnimation(3, true);
      initGame();
    }
    catch (Exception ignored) {}
  }
  
  // Revives the party with a revival crystal if one is left; otherwise sends it back to town.
  // Returns true when the party was sent back to town.
  private boolean handleDefeat()
  {
    boolean returnedToTown;
    // The inner test repeats the outer one, so the crystal is always spent when this branch runs.
    if (itemCounts[23] > 0)
    {
      if (itemCounts[23] > 0)
      {
        itemCounts[23] -= 1;
        showMessage(-1, "\u4F60\u4F7F\u7528\u4E86\u590D\u6D3B\u6C34\u6676\u6765\u7EE7\u7EED\u6218\u6597\u3002");
      }
      for (int i = 0; i < 3; i++) {
        if (party[i] != null)
        {
          party[i].currentHp = party[i].maxHp;
          party[i].magicSnapshot = party[i].magic;
          // Happiness above 100 is cut back to 100 on revival.
          if (party[i].happiness > 100) {
            party[i].happiness = 100;
          }
        }
      }
      if (itemCounts[24] > 0)
      {
        showMessage(-1, "\u4F60\u4F7F\u7528\u4E86\u4FDD\u9669\u5355\uFF0C\u907F\u514D\u4E86\u4E00\u573A\u91CD\u5927\u7684\u635F\u5931\u3002");
        itemCounts[24] -= 1;
      }
      else
      {
        showMessage(-1, "\u4F60\u88AB\u602A\u517D\u5F3A\u8D70\u4E86\u4E00\u534A\u7684\u94B1\u5E01\u3002");
        // Without an insurance item, integer halving drops the odd coin, so 7 gold becomes 3.
        gold /= 2;
      }
      drawStatusBars();
      returnedToTown = false;
    }
    else
    {
      showMessage(-1, "受伤回城。");
      // Sending the party back to town leaves fainted members at 1 HP rather than fully healing
      // them.
      for (int i = 0; i < 3; i++) {
        if ((party[i] != null) && (party[i].currentHp <= 0)) {
          party[i].currentHp = 1;
        }
      }
      restoreState2();
      returnedToTown = true;
    }
    return returnedToTown;
  }
  
  // Fuses a main monster with a partner monster into a new one
  private void fuseMonsters()
  {
    Screen.prepare();
    Screen.canvas.setColor(2107201);
    Screen.canvas.fillRect(41, 43, 78, 119);
    Screen.canvas.setColor(14671304);
    Screen.canvas.fillRect(40, 170, 80, 46);
    Screen.canvas.fillRect(131, 170, 68, 45);
    effectTimeline.setAnimation(10, true);
    effectTimeline.draw(Screen.canvas, screenWidth >> 1, 160);
    // One list menu is reused for both picks, and row 0 holds a title entry, so the count is the
    // number of monsters plus one.
    Menu listMenu = new Menu(44, 50, 72, 107, 14455379, 16777215, 2107201, 1, 0, false);
    
    int monsterCount = 0;
    for (int i = 0; i < 3; i++) {
      if (party[i] != null) {
        monsterCount++;
      }
    }
    for (int i = 0; i < 20; i++) {
      if (storage[i] != null) {
        monsterCount++;
      }
    }
    // Fusion needs two distinct monsters, counting both party and storage.
    if (monsterCount < 2)
    {
      showMessage(-1, "你必须拥有两只以上怪物才可以合成。");
      return;
    }
    listMenu.modal = true;
    listMenu.setCount(monsterCount + 1);
    listMenu.setEntry(0, "主怪", 0);
    int row = 1;
    for (int i = 0; i < 3; i++) {
      if (party[i] != null)
      {
        // Party entries are tagged -i - 10 so they never collide with storage indices 0..19 or
        // with the -1 cancel result.
        listMenu.setEntry(row, party[i].name, -i - 10);
        row++;
      }
    }
    for (int i = 0; i < 20; i++) {
      if (storage[i] != null)
      {
        listMenu.setEntry(row, storage[i].name, i);
        row++;
      }
    }
    isShopOpen = true;
    int mainChoice = dialog.selectFromList(listMenu);
    isShopOpen = false;
    listMenu.modal = false;
    if (mainChoice == -1) {
      return;
    }
    Monster mainMonster;
    if (mainChoice >= 0) {
      mainMonster = storage[mainChoice];
    } else {
      // A negative list value encodes party slot i as -i - 10, so -10 maps to slot 0 and -12 to
      // slot 2; storage entries use their own index, and -1 means cancelled.
      mainMonster = party[(-mainChoice - 10)];
    }
    Screen.canvas.drawString(mainMonster.name, 138, 172, 0);
    
    int partnerCount = 0;
    for (int i = 0; i < 3; i++) {
      // Only monsters of a different element can be partners, which also keeps the main monster
      // itself out of this list.
      if ((party[i] != null) && (party[i].element != mainMonster.element)) {
        partnerCount++;
      }
    }
    for (int i = 0; i < 20; i++) {
      if ((storage[i] != null) && (storage[i].element != mainMonster.element)) {
        partnerCount++;
      }
    }
    if (partnerCount <= 0)
    {
      showMessage(-1, "没有可配合的怪物。");
      return;
    }
    listMenu.modal = true;
    listMenu.setCount(partnerCount + 1);
    listMenu.setEntry(0, "副怪", 0);
    row = 1;
    for (int i = 0; i < 3; i++) {
      if ((party[i] != null) && (party[i].element != mainMonster.element))
      {
        listMenu.setEntry(row, party[i].name, -i - 10);
        row++;
      }
    }
    for (int i = 0; i < 20; i++) {
      if ((storage[i] != null) && (storage[i].element != mainMonster.element))
      {
        listMenu.setEntry(row, storage[i].name, i);
        row++;
      }
    }
    isShopOpen = true;
    int partnerChoice = dialog.selectFromList(listMenu);
    isShopOpen = false;
    listMenu.modal = false;
    if (partnerChoice == -1) {
      return;
    }
    Monster partnerMonster;
    if (partnerChoice >= 0) {
      partnerMonster = storage[partnerChoice];
    } else {
      partnerMonster = party[(-partnerChoice - 10)];
    }
    Screen.canvas.drawString(partnerMonster.name, 138, 194, 0);
    
    int highEnough = 1;
    if ((mainMonster.level < 10) || (partnerMonster.level < 10))
    {
      highEnough = 0;
      showMessage(-1, "你的怪物R等级太低N了，这样配合可能对新怪物R不利N，要配合这两只怪物吗？");
    }
    if (highEnough != 0) {
      showMessage(5, "确定要合成吗？");
    }
    menu.setCount(2);
    menu.setLabel(0, "是的");
    menu.setLabel(1, "不是");
    int answer = dialog.choose(menu);
    if (answer != 0) {
      return;
    }
    playFusionAnimation();
    
    // Special pairings take precedence over the general fusion table
    int newType = -1;
    // The loop does not stop at the first hit, so if several special pairings match, the last
    // index wins, and that index becomes the new type.
    for (int i = 0; i < 50; i++) {
      if ((Monster.specialFusions[i][0] == mainMonster.typeIndex) && (Monster.specialFusions[i][1] == partnerMonster.typeIndex)) {
        newType = i;
      }
    }
    if (newType == -1) {
      // The general table is indexed by the main monster's type and the partner's tier, so
      // swapping main and partner can give a different result.
      newType = (int) Monster.fusionTable[mainMonster.typeIndex][partnerMonster.tier];
    }
    Monster newborn = new Monster(newType, 1, true);
    
    int baseMaxHp = newborn.maxHp;
    int baseMagic = newborn.magic;
    int baseAttack = newborn.attack;
    int baseDefense = newborn.defense;
    // Each stat is a quarter of the parents' sum, but never below the newborn's own base; for
    // example, parents with 120 and 80 max HP give 50, which is kept only if the base is lower.
    newborn.maxHp = ((mainMonster.maxHp + partnerMonster.maxHp) / 4);
    newborn.magic = ((mainMonster.magic + partnerMonster.magic) / 4);
    newborn.attack = ((mainMonster.attack + partnerMonster.attack) / 4);
    newborn.defense = ((mainMonster.defense + partnerMonster.defense) / 4);
    if (newborn.maxHp < baseMaxHp) {
      newborn.maxHp = baseMaxHp;
    }
    if (newborn.magic < baseMagic) {
      newborn.magic = baseMagic;
    }
    if (newborn.attack < baseAttack) {
      newborn.attack = baseAttack;
    }
    if (newborn.defense < baseDefense) {
      newborn.defense = baseDefense;
    }
    // The average is cast to byte and then floored at 10, so the newborn always starts with at
    // least 10 happiness.
    newborn.happiness = ((byte)((mainMonster.happiness + partnerMonster.happiness) / 2));
    if (newborn.happiness < 10) {
      newborn.happiness = 10;
    }
    newborn.currentHp = newborn.maxHp;
    newborn.magicSnapshot = newborn.magic;
    newborn.job = -1;
    // Empty skill slots inherit the parents' skills, alternating between them
    int[] inheritedSkills = new int[8];
    for (int i = 0; i < 4; i++)
    {
      inheritedSkills[(i * 2)] = mainMonster.skillIds[i];
      inheritedSkills[(i * 2 + 1)] = partnerMonster.skillIds[i];
    }
    for (int i = 0; i < 4; i++) {
      if (newborn.skillIds[i] <= 0) {
        for (int s = 0; s < 8; s++) {
          if (inheritedSkills[s] > 0)
          {
            newborn.skillIds[i] = inheritedSkills[s];
            inheritedSkills[s] = 0;
            break;
          }
        }
      }
    }
    newborn.clampStats();
    showMessage(-1, "新怪物R" + newborn.name + "[" + ((newborn.typeIndex % 10 == 0) ? "超" : "" + newborn.typeIndex % 10) + "阶]N诞生了。 ");
    showMonster(newborn, -1);
    showMessage(5, "孵化新的怪物，需要一个R链接水晶N，确定要孵化吗？");
    boolean hatch = false;
    // This alignment value forces the hatch without asking and without needing a crystal: the
    // crystal count is set to 1 so the decrement below leaves 0, and alignment moves to -70 so
    // this happens only once.
    if (alignment == -77)
    {
      newborn.speed = 950;
      if (newborn.maxHp < 95) {
        newborn.maxHp = 95;
      }
      newborn.currentHp = newborn.maxHp;
      itemCounts[31] = 1;
      hatch = true;
      alignment = -70;
    }
    else
    {
      menu.setCount(2);
      menu.setLabel(0, "是的");
      menu.setLabel(1, "不是");
      // Agreeing is not enough; the hatch also needs at least one link crystal.
      if ((dialog.choose(menu) == 0) && (itemCounts[31] > 0)) {
        hatch = true;
      }
    }
    if (hatch)
    {
      itemCounts[31] -= 1;
      // Both parents are disposed and their slots cleared before the newborn is added, which frees
      // room for it.
      if (mainChoice >= 0)
      {
        storage[mainChoice].dispose();
        storage[mainChoice] = null;
      }
      else
      {
        party[(-mainChoice - 10)].dispose();
        party[(-mainChoice - 10)] = null;
      }
      if (partnerChoice >= 0)
      {
        storage[partnerChoice].dispose();
        storage[partnerChoice] = null;
      }
      else
      {
        party[(-partnerChoice - 10)].dispose();
        party[(-partnerChoice - 10)] = null;
      }
      if (tryAddMonster(newborn))
      {
        registerMonster(newborn);
        chooseJob(newborn);
        redraw();
        showMessage(-1, "你获得了R" + Monster.speciesNames[newborn.typeIndex] + "N，命名为Y" + newborn.name + "N，职业为G" + (newborn.job < 0 ? "无" : Monster.jobNames[newborn.job]) + "N。");
      }
    }
    else
    {
      showMessage(5, "看来孵化失败了，没有R链接水晶N我无法保证怪物能成功孵化。");
      // When hatching fails, only the partner is lost and the main monster is kept.
      if (partnerChoice >= 0)
      {
        storage[partnerChoice].dispose();
        storage[partnerChoice] = null;
      }
      else
      {
        party[(-partnerChoice - 10)].dispose();
        party[(-partnerChoice - 10)] = null;
      }
    }
  }
  
  private void playFusionAnimation()
  {
    Sprite fusionSprite = new Sprite("lianyao");
    setRendering(false);
    buffer.fill(0);
    fusionSprite.draw(Screen.canvas, screenWidth >> 1, 320);
    setRendering(true);
    // The sprite advances 38 frames, flashes for 6 frames without advancing, then resumes frames
    // 38 to 45, 46 steps in all.
    for (int i = 0; i < 38; i++)
    {
      Screen.beginFrame();
      buffer.fill(1180949);
      fusionSprite.draw(Screen.canvas, screenWidth >> 1, 320);
      buffer.flush();
      fusionSprite.nextFrame();
      Screen.endFrame();
    }
    // Flash between the sprite and a white screen
    for (int i = 0; i < 6; i++)
    {
      Screen.beginFrame();
      // Even steps show the sprite and odd steps show plain white, giving three flashes.
      if (i % 2 == 0)
      {
        buffer.fill(1180949);
        fusionSprite.draw(Screen.canvas, screenWidth >> 1, 320);
      }
      else
      {
        buffer.fill(16777215);
      }
      buffer.flush();
      Screen.endFrame();
    }
    for (int i = 38; i < 46; i++)
    {
      Screen.beginFrame();
      buffer.fill(1180949);
      fusionSprite.draw(Screen.canvas, screenWidth >> 1, 320);
      buffer.flush();
      fusionSprite.nextFrame();
      Screen.endFrame();
    }
    setRendering(false);
    redraw();
    setRendering(true);
  }
  
  // Offers an item or a monster to summon the fairy, who grants an item or a monster
  private void makeOffering()
  {
    showMessage(-2, "你可以选择交纳一些物品或者1只怪物作为供品。");
    int offerValue = 0;
    boolean offered = false;
    int offerKind;
    int offerIndex;
    do
    {
      offerKind = -1;
      offerIndex = -1;
      redraw();
      menu.modal = true;
      menu.setCount(3);
      menu.setLabel(0, "选择供品");
      menu.setLabel(1, "物品");
      menu.setLabel(2, "怪物");
      int choice = dialog.choose(menu);
      menu.modal = false;
      if (choice < 0) {
        return;
      }
      if (choice == 0)
      {
        offerIndex = chooseItem(true);
        if (offerIndex >= 0)
        {
          // An item's offering value is its sell price, used directly as the percent chance of
          // summoning, so a price of 100 or more always succeeds.
          offerValue = itemSellPrices[offerIndex];
          offered = true;
          offerKind = 0;
        }
      }
      else if (choice == 1)
      {
        int partySize = 0;
        for (int i = 0; i < 3; i++) {
          if (party[i] != null) {
            partySize++;
          }
        }
        // A party monster can only be offered while at least two are in the party, so the party is
        // never emptied.
        if (partySize <= 1)
        {
          showMessage(-2, "你只有1只怪物，不能献祭。");
          redraw();
          return;
        }
        // This branch stores party indices when the result is kind 1 and storage indices when it
        // is kind 2; the switch below depends on that kind to clear the right array.
        offerIndex = getScore();
        if (offerIndex >= 0)
        {
          offerValue = 100;
          offered = true;
          offerKind = 1;
        }
        else
        {
          int storedCount = 0;
          for (int i = 0; i < 20; i++) {
            if (storage[i] != null) {
              storedCount++;
            }
          }
          if (storedCount > 0)
          {
            offerIndex = getLevel();
            if (offerIndex >= 0)
            {
              offerValue = 100;
              offered = true;
              offerKind = 2;
            }
          }
        }
      }
    } while (!offered);
    redraw();
    // The shown chance is capped at 99 even when the value is 100 or more.
    showMessage(-2, "你献祭的怪物召唤神仙的几率大于" + (offerValue < 100 ? offerValue : 99) + "%，要召唤么？");
    menu.setCount(2);
    menu.setLabel(0, "召唤");
    menu.setLabel(1, "算了");
    if (dialog.choose(menu) != 0) {
      return;
    }
    // The offering is consumed only after the player confirms, whether or not the summon then
    // succeeds.
    switch (offerKind)
    {
    case 0: 
      itemCounts[offerIndex] -= 1;
      break;
    case 1: 
      party[offerIndex].dispose();
      party[offerIndex] = null;
      break;
    case 2: 
      storage[offerIndex].dispose();
      storage[offerIndex] = null;
      break;
    default: 
      break;
    }
    if (Screen.random(0, 99) < offerValue)
    {
      waitForDialog(true);
      showMessage(9, "我是传说中的神仙，你想要实现什么愿望？");
      menu.modal = true;
      menu.setCount(3);
      menu.setLabel(0, "我想要个");
      menu.setLabel(1, "珍贵道具");
      menu.setLabel(2, "怪物");
      int wish;
      // The wish menu is modal and loops until a valid choice, so it cannot be cancelled.
      do
      {
        wish = dialog.choose(menu);
      } while (wish < 0);
      menu.modal = false;
      if (wish == 0)
      {
        int tries = 0;
        int itemIndex;
        do
        {
          itemIndex = Screen.random(0, 29);
          tries++;
        } while (((itemCounts[itemIndex] >= 99) && (tries <= 100)) || (itemIndex == 30) || (itemIndex == 38) || (itemIndex == 39));
        if (itemCounts[itemIndex] < 99) {
          itemCounts[itemIndex] += 1;
        }
        showMessage(9, "实现你的愿望");
        showMessage(0, "获得了R" + itemNames[itemIndex] + "N，感谢神仙姐姐");
      }
      else if (wish == 1)
      {
        menu.modal = true;
        menu.setCount(6);
        menu.setLabel(0, "选择种族");
        menu.setLabel(1, "兽");
        menu.setLabel(2, "物质");
        menu.setLabel(3, "龙");
        menu.setLabel(4, "鸟");
        menu.setLabel(5, "恶魔");
        int race;
        do
        {
          race = dialog.choose(menu);
        } while (race < 0);
        menu.modal = false;
        int roll = Screen.random(0, 99);
        Monster wishedMonster;
        // The roll succeeds when it is below 30 minus its last digit, so 0 to 9, 10 to 18 and 20
        // to 27 pass, 27 values in all. A roll of exactly 32 gives a rare species from 7 or 8.
        // Anything else fails.
        if (roll < 30 - roll % 10) {
          // Race labels start at row 1, so the species index is race times 10 plus a variant
          // offset, for example race 2 with offset 3 gives type 23.
          wishedMonster = new Monster(race * 10 + Screen.random(1, 7), 1, true);
        } else if (roll == 32) {
          wishedMonster = new Monster(race * 10 + Screen.random(7, 9), 1, true);
        } else {
          wishedMonster = null;
        }
        if (wishedMonster != null)
        {
          showMessage(9, "实现你的愿望");
          showMessage(0, "获得了R" + wishedMonster.name + "N，感谢神仙姐姐");
          if (tryAddMonster(wishedMonster))
          {
            registerMonster(wishedMonster);
            chooseJob(wishedMonster);
            showMessage(-1, "你获得了R" + Monster.speciesNames[wishedMonster.typeIndex] + "N，命名为Y" + wishedMonster.name + "N，职业为G" + (wishedMonster.job < 0 ? "无" : Monster.jobNames[wishedMonster.job]) + "N。");
            refreshRoster();
          }
        }
        else
        {
          showMessage(9, "你的愿望太过份了！");
          showMessage(0, "真倒霉，许愿失败了！");
        }
      }
      for (int i = 0; i < 5; i++)
      {
        Screen.beginFrame();
        redraw();
        buffer.flush();
        Screen.endFrame();
      }
      // This resets the animation of the character with id 14 once a wish has been granted.
      Npc.npcs[Npc.findById(14)].sprite.setAnimation(0, true);
    }
    else
    {
      waitForDialog(false);
      showMessage(-1, "召唤失败了...");
    }
  }
}
