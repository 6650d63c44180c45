/*
 * Holds two unrelated jobs: a skill record whose stats come from a fixed id table and its level,
 * and a sound clip wrapped around a Player. The same class also answers item catalogue lookups
 * keyed only by item id range. The int constructor fills skill stats through applyLevel, and
 * tryUpgrade later raises the level and calls applyLevel again. The String constructor loads
 * audio; every volume and mute method reads volumeControl, which only that constructor assigns.
 */
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public class Skill implements PlayerListener{
	/**
	 * Current skill level; getPrice, getRequiredSkillLevel and applyLevel all derive their results
	 * from it.
	 */
	public int level = 0;
	public int energyCost;
	public int power = 0;
	public int reach = 0;
	public int duration = 0;
	public int chance = 0;
	public int percent = 0;
	public int delay = 0;
	public int volume;
	public int defenseCut = 0;
	public int maxLevel;
	/**
	 * Requirement at level 0, used by getRequiredSkillLevel as the start of its linear step per
	 * skill id.
	 */
	public int baseValue;
	public Player player;
	public VolumeControl volumeControl;
	public int skillId;
	public boolean looping = false;
	public Skill(int id){
		skillId = id;
		switch(id){
		case 1:
			// Values set after applyLevel replace the ones it just computed, until the next
			// tryUpgrade recomputes them. For id 1, applyLevel sets power to 2*8 = 16, then this
			// case sets it to 10.
			applyLevel(1,8,15,1);
			power = 10;
			break;
		case 2:
			applyLevel(0,7,6,4);
			power = 8;
			break;
		case 3:
			applyLevel(0,3,20,6);
			power = 9;
			delay = 20;
			duration = 50;
			reach = 48;
			break;
		case 4:
			applyLevel(0,6,15,8);
			power = 30;
			reach = 48;
			break;
		case 201:
			applyLevel(0,5,0,10);
			break;
		case 202:
			applyLevel(0,7,0,15);
			percent = 150;
			break;
		case 301:
			applyLevel(0,5,18,13);
			delay = 6;
			break;
		}
	}
	public Skill(String fn,String type){
		try {
			volume = 100;
		
			// Realizing and prefetching here, with the listener attached, lets startPlaying begin
			// at once. getControl returns null when the player has no VolumeControl.
			player = Manager.createPlayer(this.getClass().getResourceAsStream(fn),type);
			player.realize();
			player.addPlayerListener(this);
			player.prefetch();
		volumeControl = (VolumeControl) player.getControl("VolumeControl");
		System.gc();
		} catch (IOException e) {
			e.printStackTrace();
			player = null;
			System.gc();
		} catch (MediaException e) {
			e.printStackTrace();
			if (player != null) {
				player.close();
			}
			player = null;
			System.gc();
		}
		
	}
	public void release(){
		// The checks are separate ifs, not else-ifs, so a STARTED player steps down through stop,
		// deallocate and close in one call. MediaException is ignored, and player is cleared
		// either way.
		try{
		if(player != null){
			if(player.getState() == Player.STARTED){
				player.stop();
			}
			if(player.getState() == Player.PREFETCHED){
				player.deallocate();
			}
			if(player.getState() == Player.REALIZED){
				player.close();
			}
		}
		}catch(MediaException e){}
		player = null;
		System.gc();
	}
	public int getItemPrice(int itemId){
		// Ranges: 1-5 are potions, 201-250 weapons, 401-450 armour, 601-604 materials. Potion 3
		// costs 12+(12+24)*2/2 = 48, weapon 205 costs 5*6*3 = 90 and armour 403 costs 3*21 = 63.
		if(itemId>600)return 30;
		if(itemId>400)return (itemId-400)*7*3;
		if(itemId>200)return (itemId-200)*6*3;
		if(itemId>0)return 12+(12+(itemId-1)*12)*(itemId-1)/2;
		return 0;
	}
	public int getDefense(int itemId){
		return (itemId-400)*8;
	}
	public int getHealAmount(int itemId){
		// Integer division: item 2 gives 25/2 = 12.
		return (5+itemId*10)/2;
	}
	public String getDescription(int itemId){
		// Ids outside the array ranges throw ArrayIndexOutOfBoundsException. An id of 0 or less
		// yields only the newline.
		String d = "";
		if(itemId>600){
			String[] descCaiLiao = new String[]{
				"一种暗红色的铜矿石，常用来铸兵器",
				"魔法水晶的小块结晶，散发着幻梦般的迷人光彩",
				"魔物的心脏，据说有药用价值",
				"用魔法水晶制成的试管，漂亮又珍贵"
			};
			d = descCaiLiao[itemId-601];
			descCaiLiao = null;
		}else if(itemId>400){
			String[] descBoJia = new String[]{
				"普通布衣服，出于体面的需要高过其提供的身体保护",
				"用野兽软皮缝制，穿着舒适，并能提供一定防护",
				"用质地坚硬的动物皮加工成，能防护一些轻微伤害",
				"用有坚硬鳞片的水生怪物皮制作而成，轻便结实",
				"用金属环扣拼接而成，有不错的防护力",
				"用大块金属铸造的厚实装甲，能将身体全部很好保护起来",
				"用昂贵稀有金属线编织成的护身软甲，提供很好保护又不影响活动",
				"用坚硬的神奇合金材料制作的板甲，光泽和硬度的完美结合",
				"用罕见的整快大型魔法水晶切割而成，光彩夺目，坚硬无比",
				"传说用远古神龙的皮制成的宝甲，坚不可摧"
			};
			// Each description covers five consecutive ids, so 401-405 share index 0.
			d = descBoJia[(itemId-401)/5];
			d += "  防御: "+getDefense(itemId);
			d += "  需要等级: "+getRequiredLevel(itemId);
			descBoJia = null;
		}else if(itemId>200){
			String[] descWuQi = new String[]{
				"威力不大，但携带方便的武器，魔幻大陆最常见的护身兵器",
				"标准样式的普通金属兵刃，胜在实用",
				"锋刃部分宽厚，给对手沉重压迫感",
				"放弃了锋利程度用强化铸造后的份量来给对手沉重打击",
				"刃身细窄，攻击轻灵迅捷  比较少见的奇异样式",
				"用稀有金属精心打造的锋利武器，常用来奖励给大陆最勇敢的战士",
				"铸造过程中加入了魔幻大陆的特产魔法水晶的剑不但坚硬而且有水晶的美丽光泽",
				"用神秘太空金属铸造，锋利无比，剑身散发眩目白光",
				"不知来历的神器，剑身有隐隐雷光闪动，蕴藏着似乎不可控制的力量",
				"不知来历的神器，放射出灼热刺目的光线的剑身仿佛在燃烧，有着不可意思的威力"
			};
			d = descWuQi[(itemId-201)/5];
			d += "攻击: "+getAttackMin(itemId)+"-"+getAttackMax(itemId);
			d += "  需要等级: "+getRequiredLevel(itemId);
			descWuQi = null;
		}else if(itemId>0){
			String[] descYao = new String[]{
					"15秒内恢复75点生命",
					"15秒内恢复125点生命",
					"15秒内恢复175点生命",
					"15秒内恢复225点生命",
					"15秒内恢复275点生命"
			};
			d = descYao[itemId-1];
			descYao = null;
		}
		if(itemId>200&&itemId<=600){
			// each tier spans five ids; the offset within a tier is the enhancement count
			int qh = ((itemId%200)-1)%5;
			if(qh>0)d += "  经过 "+String.valueOf(qh)+" 次强化";
		}
		d += "\n";
		return d;
	}
	public int getAttackMax(int itemId){
		int di = itemId - 200;
		// Weapon 201: di = 1, so attack is 3 to 6.
		return 2*(di+2);
	}
	public int getAttackMin(int itemId){
		int di = itemId - 200;
		return 2+di;
	}
	public String getName(int itemId){
		String[] n;
		if(itemId>600){
			n = new String[]{
					"赤铜矿",
					"魔法水晶",
					"魔物心脏",
					"水晶试管"
			};
			String name;
			name = n[itemId-601];
			n = null;
			return name;
		}
		if(itemId>400){
			n = new String[]{
					"布衬衫",
					"兽皮背心",
					"硬皮甲",
					"鳞片甲",
					"链甲",
					"板甲",
					"金丝甲",
					"合金板甲",
					"魔晶甲",
					"龙神甲"
			};
			// Armour 410 gives tier (410-401)/5 = 1, and ((410%200)-1)%5 = 4 appends "+4".
			String str = n[(itemId-401)/5];
			n = null;
			if(itemId<=600){
				int qh = ((itemId%200)-1)%5;
				if(qh>0)str += "+"+String.valueOf(qh);
			}
			return str;
		}
		if(itemId>200){
			n = new String[]{
					"短剑","铁剑","阔剑","重剑","刺突剑","冠军剑","水晶剑","秘银剑","雷神剑","日光剑"
			};
			String str = n[(itemId-201)/5];
			n = null;
			if(itemId<=600){
				int qh = ((itemId%200)-1)%5;
				if(qh>0)str += "+"+String.valueOf(qh);
			}
			return str;
		}
		if(itemId>0){
			n = new String[]{
					"小药水","中药水","大药水","超大药水","巨型药水"
			};
			String name =n[itemId-1];
			n = null;
			return name;
		}
		n = null;
		return "";
	}
	public int getRequiredLevel(int itemId){
		int a = itemId % 200;
		// Rounds down to the first id of the five-id tier. Item 207 gives a = 7, (6/5)*5 = 5, so
		// it needs level 6.
		return 1 + ((a - 1) / 5) * 5;
	}
	public int getSellPrice(int itemId){
		// Integer division, so potion 1 priced 12 sells for 4.
		return getItemPrice(itemId)/3;
	}
	public int getPrice(){
		// The price is 3^level times a per-id factor. Skill 4 at level 2 costs 9*70 = 630, and an
		// unlisted id costs just 3^level.
		int base = 1;
		for(int i=1;i<=level;i++){
			base = base * 3;
		}
		switch(skillId){
		case 1:
			base*=50;break;
		case 2:
			base*=40;break;
		case 3:
			base*=50;break;
		case 4:
			base*=70;break;
		
		case 201:
			base*=80;break;
		case 202:
			base*=80;break;		
		case 301:
			base*=100;break;
		
		
		}
		return base;
	}
	public int getRequiredSkillLevel(){
		int r = -1;
		int l = level;
		// At maxLevel the step count is held at level-1, so the last requirement is reported. If
		// level exceeds maxLevel, r stays -1.
		if(level>=maxLevel){
			l-=1;
		}
		if(level==0){
			r = baseValue;
		}else if(level<=maxLevel){
			switch(skillId){
			case 1:
				// Skill 1 built at level 1 with baseValue 1 needs 1+7*1 = 8.
				r = baseValue+7*l;
				break;
			case 2:
				r = baseValue+6*l;
				break;
			case 3:
				r = baseValue+8*l;
				break;	
			case 4:
				r = baseValue+10*l;
				break;
			case 201:
				r = baseValue+10*l;
				break;
			case 202:
				r = baseValue+11*l;
				break;
			case 301:
				r = baseValue+10*l;
				break;
			}
			
		}
		return r;
	}
	public String getEffectText(){
		String effect = "";
		// The local copy hides the field, so the substituted defaults below never change the
		// stored chance.
		int chance = this.chance;
		switch(skillId){
		case 1:
			effect = "使攻击附加 "+power+" 点伤害";
			break;
		case 2:
			effect = "每秒内造成 "+power+"点 持续伤害,持续6秒";
			break;
		case 3:
			effect = "对周围敌人造成 "+power+"点 伤害，使其攻击下降"+10*(level+1)+"%持续4秒 ";
			break;
		case 4:
			effect = "对周围敌人持续造成每秒 "+power+" 点伤害";
			break;
		case 201:
			chance = chance==0?5:chance;
			effect = "增加 "+chance+"% 几率使敌人近身攻击无效";
			break;
		case 202:
			chance = chance==0?10:chance;
			effect = chance+"% 几率普通攻击造成 "+percent+"% 伤害";
			break;
		case 301:
			chance = level==0?1:level;
			effect = "5秒内防御减少50%增加攻击速度 "+(chance*100)+"%";
			break;
		}
		// The next-level requirement is appended only while an upgrade is still possible.
		if(level < maxLevel){
			effect += " 学习下级技能需要 "+getRequiredSkillLevel()+" 级";
		}
		effect += "\n";
		return effect;
	}
	public String getSkillTitle(){
		String title = null;
		switch(skillId){
		case 1:
			title = "雷霆一击";
			break;
		case 2:
			title = "割裂伤口";
			break;
		case 3:
			title = "震荡大地";
			break;
		case 4:
			title = "幻影风暴";
			break;
		case 201:
			title = "战斗洞察";
			break;
		case 202:
			title = "弱点洞察";
			break;
		case 301:
			title = "狂热呐喊";
			break;
		}
		return title;
	}
	public int getVolume(){
		return volumeControl.getLevel();
	}
	public void applyLevel(int level,int maxLevel,int energyCost,int baseValue){
		this.level = level;
		this.maxLevel = maxLevel;
		this.energyCost = energyCost;
		this.baseValue = baseValue;
		// Java division truncates toward zero. For id 202 at level 0, (0-1)/2 is 0, so percent
		// stays 150. At level 3, chance is 10+1*5 = 15 and percent is 150+1*50 = 200.
		switch(skillId){
		case 1:
			power = 2*getRequiredSkillLevel();
			break;
		case 2:
			duration = 60;
			power = 5*level;
			break;
		case 3:
			// Id 3 at level 2 gives power 18, duration 70 and delay 30.
			power = 9*level;
			duration = 50+10*level;
			delay = 20+10*(level-1);
			break;
		case 4:
			power = 30*level;
			break;
		case 201:
			chance = 5*level;
			break;
		case 202:
			chance = 10+(level/2)*5;
			percent = 150+((level-1)/2)*50;
			break;
		case 301:
			duration = 50;
			defenseCut = 25;
			// Id 301 at level 2 gives delay 5.
			delay = 7-level;
			break;
		}
	}
	public boolean isMuted(){
		return volumeControl.isMuted();
	}
	public boolean tryUpgrade(Monster m){
		// All three conditions must hold. The price is charged before the level rises, because
		// getPrice depends on the current level.
		if(m.level >= getRequiredSkillLevel() 
				&& m.gold >= getPrice()
				&& level < maxLevel){
			m.gold -= getPrice();
			level += 1;
			// Recomputes the derived stats for the new level, keeping the limits and base value
			// unchanged.
			applyLevel(level,maxLevel,energyCost,baseValue);
			return true;
		}
		return false;
	}
	public void stopPlaying(){
		try {
			if(player != null && player.getState() == Player.STARTED){
				player.stop();
			}
		} catch (MediaException e) {
			e.printStackTrace();
		}
	}
	public void startPlaying(){
        try {
        	if(player != null){
				// Both branches start the player, so any state except STARTED leads to start().
				if(player.getState() == Player.PREFETCHED){
					player.start();
				}else if(player.getState() != Player.STARTED){
					player.start();
				}
        	}
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
	public void playerUpdate(Player player, String event, Object eventData) { 
        try{ 
            if (event.equals(PlayerListener.END_OF_MEDIA)) {
                // Restarting on END_OF_MEDIA is what makes looping playback work. Without the
                // listener added in the constructor, this never runs.
                if(looping){
                	player.start();
                }
            }
        }catch(Exception e){
        	e.printStackTrace();
        }
    }
	public void setMuted(boolean b) {
		volumeControl.setMute(b);
	}
	public void setVolume(int v) {
		volumeControl.setLevel(v);
		// Keeps the last level that was requested so it can be read without querying the control.
		volume = v;
	}
}
