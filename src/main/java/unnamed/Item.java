/*
 * Each item carries a type code in header[0] (0, 1 or 2) and an id in header[1], and these index
 * the static ItemTable arrays that supply its texts and stats. create builds a fresh item and
 * createFromData rebuilds one around a stored header and linked-id array. For type 0 items, stats
 * start as a copy of the kind0Base row; recalculateStats adds a level bonus from computeGrowth,
 * and recalculateTotals adds the growthTable row and parsed attribute triples of each linked id.
 * parseAttributes finds each ATTRIBUTE_NAMES entry in a description text and reads three numbers
 * after it into one row per name.
 */
package unnamed;

public final class Item {
       
    /**
     * Layout used here: [0] type, [1] id, [3] key, [4] level passed to computeGrowth, [5] compared
     * against the decremented level for slot 4.
     */
    public short[] header;
    public short[] stats = new short[12];
    
    /**
     * Makes setKey take effect only on its first call for this instance.
     */
    private boolean keySet;

    /**
     * attributeTable has one three-byte row per ATTRIBUTE_NAMES entry; linkedIds has four slots
     * for type 0 items, where -1 marks an empty slot.
     */
    public byte[][] attributeTable = null;
    public short[] linkedIds = null;
    public short[] code = null;

    private Item() {
        header = new short[6];
    }
    
    /**
     * Reads column 0 of the type's text row; an unknown type returns a fixed default text.
     */
    public final String getName() { 
    	switch(header[0]) {
    	case Item.TYPE_EQUIPMENT:
    		return ItemTable.kind0Texts[header[1]][0] ;
    	case Item.TYPE_EXP:
    		return ItemTable.kind1Texts[header[1]][0] ;
    	case Item.TYPE_ITEM:
    		return ItemTable.kind2Texts[header[1]][0] ;
        default:
        	return "未命名";
    	}
    }
    
    public final String getDescription() { 
    	switch(header[0]) {
    	case Item.TYPE_EQUIPMENT:
    		return ItemTable.kind0Texts[header[1]][2] ;
    	case Item.TYPE_EXP:
    		return ItemTable.kind1Texts[header[1]][2] ;
    	case Item.TYPE_ITEM:
    		return ItemTable.kind2Texts[header[1]][2] ;
        default:
        	return "无描述";
    	}
    }
    
    /** The code of a piece of equipment; its digits 1 and 2 name the skill of a weapon. */
    public final String getCode() {
    	return header[0] == Item.TYPE_EQUIPMENT ? ItemTable.kind0Texts[header[1]][1] : null;
    }

    /**
     * The slot comes from column 3 for types 0 and 1 but from column 1 for type 2; an unknown type
     * gives -1.
     */
    public final short getSlot() { 
    	switch(header[0]) {
    	case Item.TYPE_EQUIPMENT:
    		return ItemTable.kind0Stats[header[1]][3] ;
    	case Item.TYPE_EXP:
    		return ItemTable.kind1Stats[header[1]][3] ;
    	case Item.TYPE_ITEM:
    		return ItemTable.kind2Stats[header[1]][1] ;
    	default:
    		return -1;
    	} 
    }
    public final short getBaseValue() { 
    	switch(header[0]) {
    	case Item.TYPE_EQUIPMENT:
    		return ItemTable.kind0Stats[header[1]][0] ;
    	case Item.TYPE_EXP:
    		return ItemTable.kind1Stats[header[1]][0] ;
    	case Item.TYPE_ITEM:
    		return ItemTable.kind2Stats[header[1]][0] ;
    	default:
    		return -1;
    	} 
    }

    /**
     * Equality depends only on getName, so two different ids that share a name compare equal.
     */
    public final boolean equals(Object o){
        if (o.getClass() != this.getClass()) {
            return false;
        }

        if (this == o) {
            return true;
        }

        if (!this.getName().equals(((Item)o).getName()))  {
            return false;
        }
            
        return true;
    }

    public final short getAttribute(int index) { 

    	switch(header[0]) {
    	case Item.TYPE_EQUIPMENT:
        	return ItemTable.kind0Stats[header[1]][index];
    	case Item.TYPE_EXP:
        	return ItemTable.kind1Stats[header[1]][index];
    	case Item.TYPE_ITEM:
        	return ItemTable.kind2Stats[header[1]][index];
    	}
    	return -1;
    }

    /**
     * For type 1 this returns the growthTable row itself rather than a copy, so writes to it
     * change the shared table.
     */
    public final short[] getStatArray() {
    	switch(header[0]) {
    	case Item.TYPE_EQUIPMENT:
    		return stats;
    	case Item.TYPE_EXP:
    		return ItemTable.growthTable[header[1]];
    	case Item.TYPE_ITEM:
    		return stats;
    	default:
        	return null;
    	}
    }

    private static final int TYPE_EQUIPMENT = 0, TYPE_EXP = 1, TYPE_ITEM = 2;
    /**
     * The id takes the low 12 bits of the key; for example, type 1 with id 5 gives (1 << 12) | 5 =
     * 4101.
     */
    private static final int TYPE_OFFSET = 12;
    
    public static final Item create(short type , short id) { 
        if(id < 0 ) 
            return null;
        
        if(type < 0 ){  
            return null;
        }

        final Item item = new Item();
        item.header[0] = type;
        
        item.header[1] = id;
        // key packs the type into the upper bits and the id into the lower bits
        item.header[3] = (short)((type << TYPE_OFFSET) | id);
        // create does not call recalculateStats, so a new type 0 item keeps its plain base stats,
        // its level 1 and all links empty.
        switch(type) {
        case TYPE_EQUIPMENT:
        	System.arraycopy(ItemTable.kind0Base[item.header[1]], 0, item.stats, 0, item.stats.length);
            item.header[4] = 1;
            item.header[5] = 10;
            item.linkedIds = new short[4];
            
            for(byte i = (byte) (item.linkedIds.length-1) ; i >= 0 ; i--)
                item.linkedIds[i] = -1;

            item.attributeTable = parseAttributes(type , id);
        	break;
        case TYPE_EXP:
            item.attributeTable = parseAttributes(type , id);
            break;
        case TYPE_ITEM:
        	System.arraycopy(ItemTable.kind2Base[item.header[1]], 0, item.stats, 0, item.stats.length);
            break;	
        }

        return item;
    }
    
    /**
     * Type 0 texts are not checked for null, while a null type 1 text returns null. For example, a
     * name followed by "010005020" fills its row with 10, 5 and 20. Only the first occurrence of
     * each name is read, and Byte.parseByte throws on non-digits or on values outside the byte
     * range.
     */
    public static final byte[][] parseAttributes(short type , short id) {
        String meta;

        switch(type){
        case TYPE_EQUIPMENT:
            meta = ItemTable.kind0Texts[id][2];
            break;
        case TYPE_EXP:
            meta = ItemTable.kind1Texts[id][2];
            if(meta == null)
            	return null;
            break;
        default:
            return null;
        }

        final byte[][] tab  = new byte[ATTRIBUTE_NAMES.length][3];
        int key;

        for(byte i = (byte) (ATTRIBUTE_NAMES.length-1) ; i >= 0 ; i-- ){
            if ((key = meta.indexOf(ATTRIBUTE_NAMES[i])) >= 0){
                key += ATTRIBUTE_NAMES[i].length();
                // the attribute name is followed by three 3-character numbers
                tab[i][0] = Byte.parseByte(meta.substring(key, key += 3));
                tab[i][1] = Byte.parseByte(meta.substring(key, key += 3));
                tab[i][2] = Byte.parseByte(meta.substring(key, key += 3));
            }
        }

        return tab;
    }

    /**
     * The given arrays become header and linkedIds directly, so later writes through this item
     * reach the caller's arrays. Type 0 items get their stats rebuilt from base, level and links.
     */
    public static final Item createFromData(short[] meta , short[] index){
        if (meta[1] < 0) {
            return null;
        }        
        
        if (meta[0] < 0) {
            return null;
        }
        
        final Item item = new Item();
        
        item.header = meta;
        
        switch(meta[0]) {
	        case Item.TYPE_EQUIPMENT:
	        	System.arraycopy(ItemTable.kind0Base[item.header[1]], 0, item.stats, 0, item.stats.length);
	            item.linkedIds = index;
	            item.attributeTable = parseAttributes(meta[0] , meta[1]);
	            item.recalculateStats();
	        	break;
	        case Item.TYPE_EXP:
	            item.attributeTable = parseAttributes(meta[0] , meta[1]);
	            break;
	        case Item.TYPE_ITEM:
	        	System.arraycopy(ItemTable.kind2Base[item.header[1]], 0, item.stats, 0, item.stats.length);
	            break;
        }
        return item;
    }
    
    public static final String[] ATTRIBUTE_NAMES = { "吸取生命", "吸取攻击", "防御免伤" 
    		, "目标眩晕", "目标流血", "目标破防" , "目标虚弱", "附加伤害", "经验获得","金钱获得","物品获得"};

    public final short getKey() {
        return header[3];
    }
    
    public final void setKey(int key) {
        if(!keySet)
        {
            keySet = true;
            header[3] = (short) key;
        }
    }

    public static final boolean isSameItem(Item a , Item b){
        if(a.getName().equals(b.getName()))
            return true;

        return false;
    }

    /**
     * The level is decremented first. Slot 0 or 1 gives 2 << (level - 1): level 3 gives 4, and
     * level 1 gives 0 because Java masks the shift of -1 to 31. Slot 4 gives 2 * level, or 25 when
     * the decremented level equals header[5]. Other slots get all zeros.
     */
    public final short[] computeGrowth(short level){
    	level--;
    	
        final short[] ret = new short[12];
        switch(getSlot()) {
        case 0:
            ret[4] = (short) (2<<(level - 1)) ;
            break;
        case 1:
            ret[5] = (short) (2<<(level - 1)) ;
            break;
        case 4:
        	if(level == header[5]) {
        		ret[6] =  25;
        	}else
        		ret[6] =  (short) (2* level) ;
        	break;
        default:
        	;
        }
        
        return ret;
    }
    
    /**
     * Resets stats to the base row plus the level bonus before adding links, so repeated calls do
     * not pile up.
     */
    public final void recalculateStats(){
        final short[] levelAdjust = computeGrowth(header[4]);

        for(int i = 0 ; i < stats.length ; i ++)
            stats[i] = (short) (ItemTable.kind0Base[header[1]][i] + levelAdjust[i]);

        recalculateTotals();
    }

    /**
     * Caps only at 127, e.g. 100 + 50 gives 127; sums below -128 wrap through the byte cast.
     */
    public static final byte clampAdd(int a , int b){
        final int g = a + b;
        
        if (g > Byte.MAX_VALUE)
            return Byte.MAX_VALUE;

        return (byte) g;
    }
    

    /**
     * The totals are zeroed and rebuilt from the links, but the linked stats are added on top of
     * whatever stats holds, so this relies on a prior reset such as recalculateStats; the
     * attribute rows line up because both tables are sized by ATTRIBUTE_NAMES.length.
     */
    public final void recalculateTotals(){
        for(byte i = (byte) (ATTRIBUTE_NAMES.length-1) ; i >= 0 ; i-- ){
        	
            attributeTable[i][0] = 0;
            attributeTable[i][1] = 0;
            attributeTable[i][2] = 0;
            
        }
        
        
        final short[] newStats = new short[stats.length];
        
        // add the stats and attributes of every linked item
        for (int q = 0 ; q < linkedIds.length ; q++ ) {
            if (linkedIds[q] < 0) {
                continue;
            }
            
            for(int i = (newStats.length-1) ; i >= 0 ; i--)
                newStats[i] += ItemTable.growthTable[linkedIds[q]][i];
            
            final byte[][] legend = Item.parseAttributes((short) TYPE_EXP , linkedIds[q]);

            for (int i = 0 ; legend != null && i < legend.length ; i++ ) {
            	attributeTable[i][0] = clampAdd(attributeTable[i][0],legend[i][0]);
            	attributeTable[i][1] = clampAdd(attributeTable[i][1],legend[i][1]);
            	attributeTable[i][2] = clampAdd(attributeTable[i][2],legend[i][2]);
            }
        }
        
        
        for(int i = (newStats.length-1) ; i >= 0 ; i--)
            stats[i] += newStats[i];
    }

}
