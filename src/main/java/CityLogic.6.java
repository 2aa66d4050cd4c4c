import java.io.InputStream;
import java.util.Vector;
import javax.microedition.midlet.MIDlet;

public final class CityLogic {
    public static boolean enabled=true;
    public static Renderer display;
    public static simcitysocieties city;
    public static Object lock;
    public static boolean dirty;
    public static Frame currentCity,hoveredEntity,active;
    public static simcitysocieties cityState;
    public static short[] colorTable;
    public static Vector affectedCells;

    /**
     * All three sub-frames must be present and satisfied, and the mode must be 4. The null checks
     * come first, so isSatisfied never sees null.
     */
    public static boolean hasFullSet(Frame f){
        return((Frame)f.slots[0])!=null
            &&isSatisfied((Frame)f.slots[0])
            &&((Frame)f.slots[1])!=null
            &&isSatisfied((Frame)f.slots[1])
            &&((Frame)f.slots[2])!=null
            &&isSatisfied((Frame)f.slots[2])
            &&4==(byte)f.mode;
    }

    private static void addToCounter(byte index,int amount,Frame f){
        if(f.kind!=118)
            ((int[])f.slots[2])[index]+=amount;
        else((int[])f.slots[4])[index]+=amount;
    }

    public static void buildSection(byte type,int x,int y,int width,int height,int limit,Frame f){
        CityController.setBounds(type,x,y,width,height,f);
        CityController.setIntArray0(0xa,limit,f);
        CityController.setIntArray0(9,height,f);
        f.slots[0xa]=new Frame(true,true,135);
        CityController.insertChild(((Frame)f.slots[0xa]),f);
        f.slots[0xb]=new Frame(f,0,-96,9,1,143);
        CityController.insertChild(((Frame)f.slots[0xb]),f);
    }
    /**
     * Adds the entity only once, since a duplicate leaves the list unchanged. A slot nulled by
     * removeEntry is not reused here.
     */
    public static void registerEntry(Frame entity){
        Frame owner=(Frame)session().slots[8];
        boolean present;
        present=((Vector)owner.slots[1]).indexOf(entity)>=0;
        if(!present)
            ((Vector)owner.slots[1]).addElement(entity);
    }
    public static void applyToggle(boolean v,Frame f){
        Frame sub=((Frame)f.slots[0xd]);
        CityController.setActive(v,((Frame)sub.slots[0xd]));
        refreshNode(sub);
        boolean condition=!v;
        int threshold=condition?1:0;
        short value=(short)threshold;
        setShortAt(7,value,(Frame)f.slots[0xd]);
        updateNode((Frame)f.slots[0xd]);
    }
    /**
     * Drains the pending amount of the first getValue(3) links, leaving each at zero, then scales
     * the sum by stat 1 as a percentage. A sum of 200 with stat 50 returns 100. A second call
     * returns 0 until more becomes pending.
     */
    public static int computeTotal(Frame f){
        int acc=0;
        for(int i=0;i<getValue(3,f);i++){Link l=((Link[])f.slots[1])[i];acc+=l.pending;l.pending=0;}
        return acc*getStat((byte)1,getStats(CityController.getOwner(CityController.getScene(session()))))/100;
    }

    private static void updateSlot(int index,Frame f){
        Frame child=((Frame)f.slots[0xc]);
        Frame parent=((Frame)f.slots[8]);
        final int N=indexFor(((Frame[])f.slots[9])[2],index);
        CityController.setPosition((short)((int[])parent.slots[1])[N],verticalOffset(((Frame)f.slots[0xc])),child);
    }
    public static boolean needsRefresh(Frame f){
        if(((Frame)f.slots[2])!=null){
            Frame t=(Frame)f.slots[2];
            switch(t.kind){
                default:boolean r=!CityController.isBusy(t);
                return !r?false:true;
                case 0x13:
                case 0x29:
                boolean v=!CityController.isBusy(t);
                return v?true:false;
            }
        }
        return false;
    }
    /**
     * Appends len bytes at the write position held in value 1 and advances it. When the position
     * passes the high mark in value 2, values 2 and 3 are both raised to it. The target array must
     * already have room for position plus len.
     */
    public static int writeBytes(byte[] src,int len,Frame f){
        System.arraycopy(src,0,(byte[])f.slots[1],getValue(1,f),len);
        CityController.setIntArray0(1,getValue(1,f)+len,f);
        if(getValue(1,f)>getValue(2,f)){CityController.setIntArray0(2,getValue(1,f),f);CityController.setIntArray0(3,getValue(1,f),f);}
        return len;
    }
    private static void finishChild(Frame f){
        switch(f.kind){
            default:prepareChild(f);
            ((Frame)f.slots[2]).slots[5]=f;
            activateChild((Frame)f.slots[2]);
            CityController.setIntArray0(1,1,f);
            return;
            case 0x5d:
            activateChild((Frame)f.slots[1]);
            return;
        }
    }
    public static void initChildren(Frame f){
        Frame list=((Frame)f.slots[4]);
        CityController.setIntArray0(1,0,list);
        Frame child=((Frame)CityController.getChild(-1,list));
        f.slots[6]=child;
        for(int i=0;i<getValue(0,f);i++){CityController.activate(((Frame[])f.slots[2])[i]);}
    }
    private static void applyState2(Frame src,Frame dst){
        Frame t=CityController.childAt(0,src);
        if(CityController.shortAt(5,src)!=0){
            if(CityController.shortAt(6,src)!=0){CityController.setMode(1,t);return;}
            CityController.setMode(0,t);
            return;
        }
        CityController.setMode(2,t);
    }
    public static void initNode(Frame name,int x,int w,int h,int id,Frame Rectangle){
        Rectangle.slots[0]=name;
        CityController.setIntArray1(0,x,Rectangle);
        CityController.setIntArray1(2,w,Rectangle);
        CityController.setIntArray1(1,h,Rectangle);
        CityController.setIntArray1(3,id,Rectangle);
        Rectangle.slots[4]=new Frame(Rectangle,0x95);
        Rectangle.slots[3]=new Frame(Rectangle,0x95);
    }
    /**
     * Scans from the last used entry down and returns the highest active entry whose type matches.
     * If none match, it falls back to the last entry, active or not. A count of 0 fails on index
     * -1.
     */
    public static Frame findAvailable(Frame Case){
        Frame[] arr=((Frame[])Case.slots[6]);
        for(int i=CityController.valueAt(1,Case)-1;i>=0;i--){
            if(CityController.isActive(arr[i])&&matches(typeOf(arr[i]),((Frame)Case.slots[9])))return(Frame)arr[i];
        }
        return((Frame[])Case.slots[6])[CityController.valueAt(1,Case)-1];
    }
    private static void initFlags(Frame record,Frame entry){
        CityController.bind(record,entry);
        Branch b=(Branch)CityController.createBranch((byte)0xea,true,false,record);
        entry.slots[3]=b;
        byte mask=CityController.getMask(record);
        boolean left=(mask&1)!=0;
        setShortAt(1,left?(short)1:(short)0,entry);
        boolean right=(mask&2)!=0;
        setShortAt(2,right?(short)1:(short)0,entry);
    }
    /**
     * The entry is nulled rather than removed, so other indices stay valid. flag=1 marks the owner
     * as holding holes.
     */
    public static void removeEntry(Frame entity){
        Frame owner=(Frame)session().slots[8];
        final int position=((Vector)owner.slots[1]).indexOf(entity);
        if(position>=0){
            ((Vector)owner.slots[1]).setElementAt(null,position);
            owner.flag=1;
        }
    }
    /**
     * A set flag consumes this one call and clears itself. The pending amount in value 4 is
     * handled on the next call.
     */
    private static void decrementCounter(Frame p){
        if(p.flag!=0){
            p.flag=0;
            return;
        }
        if(getValue(4,p)!=0){
            consume(getValue(4,p),p);
            CityController.setIntArray0(4,0,p);
            CityController.setActive(false,((Frame)session().slots[0x12]));
        }
    }
    /**
     * For any kind other than 0xa2, the call is redirected to the session overlay, and the
     * original frame only gets flag=1.
     */
    private static void setActiveRecursive(boolean state,Frame f){
        if(f.kind!=0xa2){
            setActiveRecursive(state,overlayOf(session()));
            f.flag=1;
            return;
        }
        Frame root=rootFrame();
        if(root.flag!=(state?1:0))root.flag=(short)(state?1:0);
    }
    public static void initLink(Frame t,int color,Frame Link){
        CityController.setIntArray0(0,-1,Link);
        Link.slots[3]=t;
        CityController.setIntArray0(1,color,Link);
        Link.slots[2]=new Frame(0x68);
        ((Frame)Link.slots[2]).slots[5]=Link;
    }
    /**
     * Maps value 1 to a level from -3 to 3 with the sign inverted: above 70 gives -3, above 30
     * gives -2, above 15 gives -1, and below -15, -30 or -70 gives 1, 2 or 3. Values from -15 to
     * 15 give 0. For example, 40 gives -2.
     */
    public static byte classifyLevel(Frame f){
        byte result=0;
        if(getValue(1,f)>70)result=-3;
        else if(getValue(1,f)>30)result=-2;
        else if(getValue(1,f)>15)result=-1;
        else if(getValue(1,f)<-70)result=3;
        else if(getValue(1,f)<-30)result=2;
        else if(getValue(1,f)<-15)result=1;
        return result;
    }
    /**
     * Only the sign of the looked-up level matters: negative levels give +5, positive give -5, and
     * 0 or anything outside -3..3 gives 0.
     */
    public static int bonusForLevel(Frame p){
        int value=0;
        byte math=(byte)lookup(p.level,4,((Frame)p.slots[3]));
        switch(math){
            case-3:value=5;
            break;
            case-2:value=5;
            break;
            case-1:value=5;
            break;
            case 1:value=-5;
            break;
            case 2:value=-5;
            break;
            case 3:value=-5;
            break;
        }
        return value;
    }
    /**
     * The active state moves with the target: the old one is deactivated and the new one, slot 15
     * when open and slot 16 otherwise, inherits the old state.
     */
    private static void swapTarget(boolean s,Frame f){
        final boolean wasActive=CityController.isActive(((Frame)f.slots[0xe]));
        CityController.setActive(false,((Frame)f.slots[0xe]));
        boolean open=s;
        f.slots[0xe]=!open?(Frame)f.slots[0x10]:(Frame)f.slots[0xf];
        CityController.setActive(wasActive,((Frame)f.slots[0xe]));
    }
    public static void resetCounters(Frame o){
        CityController.setIntArray0(0,0,o);
        CityController.setIntArray0(1,0,o);
        CityController.setIntArray0(2,0,o);
        CityController.setIntArray0(3,0,o);
        o.flag=0;
    }
    /**
     * (x+1)*30/15 is 2*(x+1), so x=4 places the child at 10 and the slot-8 frame two units left,
     * at 8.
     */
    private static void updateLayout(int x,Frame f){
        short val=(short)((x+1)*30/15);
        Frame r=((Frame)f.slots[8]);
        place((short)((x+1)*30/15-2),CityController.baseOf(((Frame)f.slots[8])),r);
        place(val,(short)3,(Frame)f.slots[0xc]);
    }
    /**
     * The size x size square extends up and left from (col,row), which is its bottom-right corner.
     * It fails if any cell is out of bounds or has tile type 3. A size of 0 or less always passes.
     */
    public static boolean canPlaceArea(int col,int row,int size,Frame f){
        for(int i=0;i<size;i++){
            for(int j=0;j<size;j++){
                final int x=col-j;
                final int y=row-i;
                if(!inBounds(x,y)||CityController.tileType(tileAt(x,y,f))==3)return false;
            }
        }
        return true;
    }
    /**
     * Maps the MoreGames-Impl property, case-insensitive, to a mode: 0 for absent or unknown, 1
     * for static, 2 for wap with a URI, 3 for wapstatic with a URI. A blank or whitespace-only URI
     * turns wap into 0 and wapstatic into 1.
     */
    public static int getMoreGamesMode(simcitysocieties m){
        String prop=((MIDlet)m).getAppProperty("MoreGames-Impl");
        if(prop==null)return 0;
        prop=prop.toLowerCase();
        if(prop.equals("static")||prop.equals("wap")||prop.equals("wapstatic")){
            if (prop.equals("static")) return 1;
            String uri = ((MIDlet) m).getAppProperty("MoreGames-WAP-URI");
            if (prop.equals("wap") && (uri == null || uri.trim().equals(""))) return 0;
            if (prop.equals("wapstatic")) return (uri == null || uri.trim().equals("")) ? 1 : 3;
            return 2;
        }
        return 0;
    }
    private static int countMatching(byte type,Frame f){
        int count=0;
        for(int y=0;y<3;y++){
            for(int x=0;x<(((short[])f.slots[4])[y]);x++)
            if((byte)((Frame[][])f.slots[3])[y][x].state==type)
                count++;
        }
        return count;
    }
    /**
     * Mood is clamped to -100..100 after adding delta. The (short) cast comes first, so a delta
     * beyond the short range wraps before the clamp.
     */
    public static void adjustValue(int delta,Link l){
        short val=(short)(l.mood+delta);
        if(-100>val)val=-100;
        if(100<val)val=100;
        l.mood=val;
        boolean active=l.owner!=null;
        if(!active)CityController.attachLink(l);
        if(l.target==null)refreshLink(l);
    }
    /**
     * True only when every one of the first countOf(0) entries is satisfied and the slot-10 frame
     * exists and is satisfied as well.
     */
    private static boolean allReady(Frame f){
        boolean r=true;
        for(int i=0;i<CityController.countOf(0,f);i++)
            if(!isSatisfied(((Frame[])f.slots[8])[i])){
                r=false;
                break;
            }
        if(r&&((Frame)f.slots[0xa])!=null)
        if(isSatisfied(((Frame)f.slots[0xa])))return true;
        return false;
    }
    private static void applyIfActive(Frame f,int min,Frame i){
        if(!(f instanceof Frame&&CityController.isKind(((Frame)f).kind,(short)137)))return;
        final byte condition=(byte)CityController.shortAt(2,f);
        if((byte)-5==condition||(byte)-6==condition)
        applyState2(f,i);
        else if((byte)-4==condition||(byte)-7==condition)
        applyState2(f,i);
    }
    public static void updateFromTable(Frame p){
        short v=(short)CityController.resolve(((Frame)p.slots[4]),((Frame2)p.slots[3]));
        place(v,CityController.baseOf(p),p);
    }
    private static void releaseAll(Frame f){
        if(((Frame)f.slots[6])!=null)
            CityController.unlink(((Frame)f.slots[5]),((Frame)f.slots[6]));
        for(int i=0;i<getValue(0,f);i++)
            releaseChild(((Frame[])f.slots[2])[i]);
    }
    /**
     * Standard reflected CRC-32 over data[off..off+len): builds the 256-entry table with
     * polynomial 0xEDB88320, starts from all ones and inverts at the end. The table is rebuilt on
     * every call. For ASCII "123456789" the result is 0xCBF43926.
     */
    public static long crc32(byte[] data,int off,int len){
        long[] t=new long[256];
        for(int n=0;n<256;n++){
            long c=n;
            for(int k=0;k<8;k++){
                if ((c&1)!=0) c=0xEDB88320L^(c>>1);
                else c>>=1;
            }
            t[n]=c;
        }
        long crc=0xFFFFFFFFL;
        for(int i=off;i<off+len;i++){
            // Sign-extended data[i] is harmless because the index is masked to 0..255 after the
            // xor.
            crc=(crc>>8)^t[(int)(crc^data[i])&0xFF];
        }
        return crc^0xFFFFFFFFL;
    }
    /**
     * Scrolling and refresh happen only when turning on from off, so repeated calls do nothing.
     */
    public static void setEnabled(boolean e,Frame f){
        if(CityController.shortAt(5,f)!=(e?1:0)){
            setShortAt(5,(short)(e?1:0),f);
            if(e){
                boolean open=true;
                CityController.scrollTo(CityController.valueAt(1,f),open,f);
                CityController.refresh(f);
            }
        }
    }
    /**
     * Acts only on a real change. The event is sent after the short is written, and a pending
     * operation is reset only when the state turns off.
     */
    public static void setActiveState(boolean state,Frame f){
        if((state?1:0)!=CityController.shortAt(5,f)){
            setShortAt(5,(short)(state?1:0),f);
            sendEvent(f,-126,state?1:0,f);
            if(CityController.shortAt(5,f)==0)
            if(CityController.isPending(f))
            CityController.reset(f);
        }
    }
    /**
     * Appends n at the tail. Slot 3 is the tail, slot 4 the head, and slot 1 the next link. An
     * empty list gets n as its head.
     */
    public static void insertAfter(Frame n,Frame l){
        Frame t=((Frame)l.slots[3]);
        n.slots[1]=null;
        if(t!=null)t.slots[1]=n;
        else l.slots[4]=n;
        l.slots[3]=n;
        CityController.setDirty(true,session());
    }
    /**
     * Recursive flood: each visited cell goes up by one, and the same is done for every neighbour
     * reported by neighbours(). Nothing here stops revisiting, so termination rests on
     * neighbours() alone. A byte that reaches 127 wraps to -128.
     */
    public static void incrementTile(int index,Frame f){
        final byte[] data=(byte[])f.slots[0];
        final byte val=data[index];
        data[index]=(byte)(val+1);
        boolean wasZero=val==0;
        // markTile runs only on the 0 to 1 step, so a cell is marked once however often it is
        // incremented later.
        if(wasZero)CityController.markTile(index,f);
        // Room for nine indices; neighbours() writes into it and returns how many are valid.
        final int[] list=new int[9];
        final int n=CityController.neighbours(index,list,f);
        for(int i=0;i<n;i++)
        incrementTile(list[i],f);
    }
    /**
     * Forward counterpart of findAvailable: the lowest matching active entry, with entry 0 as the
     * fallback.
     */
    public static Frame findFirstAvailable(Frame f){
        Frame[] arr=((Frame[])f.slots[6]);
        for(int i=0;i<CityController.valueAt(1,f);i++)
            if(CityController.isActive(arr[i])&&matches(typeOf(arr[i]),((Frame)f.slots[9])))return(Frame)arr[i];
        return arr[0];
    }
    public static void refreshItem(Frame s){
        CityController.reload(((Frame)s.slots[2]));
        applyItem(((Frame)s.slots[2]),(byte)s.level,s.flag!=0?true:false,s.state,s);
    }
    public static void updateChildren(Frame node){
        Frame t=null;int x=0,y=0;
        for(x=0;x<3;x++)
            for(y=0;y<((short[])node.slots[4])[x];y++){
                t=((Frame[][])node.slots[3])[x][y];
                switch(t.kind){case 0x9e:updateChildren(t);break;default:CityController.update(t);break;}
            }
    }
    public static void setChild(int index,Frame f,Frame p){
        ((Frame[])p.slots[6])[index]=f;
        if(CityController.valueAt(2,p)==index)setSelected(true,((Frame[])p.slots[6])[CityController.valueAt(2,p)]);
    }
    public static void initRect(short m,short n,short x,short y,Frame r){
        CityController.setDirty(true,session());
        r.level=m;
        r.state=n;
        setShortAt(0,x,r);
        r.mode=y;
        applyUpdate(r);
        CityController.setDirty(true,session());
    }
    public static void resetIfNeeded(Frame e){
        switch(e.kind){
            case 0x4d:break;
            case 0x31:e.flag=0;
            CityController.setActive(true,((Frame)e.slots[0]));
            removeEntry(e);
            break;
            default:e.flag=0;
            break;
        }
    }
    public static void setTypeAndRefresh(byte x,Frame l){
        l.level=x;
        refreshItem(l);
        setShortAt(0,((short[])((Frame)l.slots[2]).slots[1])[0],l);
    }
    /**
     * The tick byte counts up, and once it reaches 50 it is reset to 1 and byte 0 is cleared.
     */
    private static void advanceTick(Link link){
        byte b=(byte)(tickCount(link)+1);
        CityController.putByte(1,b,link.data);
        if((byte)50<=tickCount(link))
        {CityController.putByte(1,(byte)1,link.data);CityController.putByte(0,(byte)0,link.data);}
    }
    /**
     * A zero length or count skips that allocation, and any existing array is left in place.
     * Non-zero array lengths require slots to exist, either from this call or from before.
     */
    public static void allocateArrays(short kind,int slotCount,int shortLen,int shortSlot,int intLen,int intSlot,int longLen,int longSlot,Frame p){
        p.kind=kind;
        if(slotCount!=0)p.slots=new Object[slotCount];
        if(shortLen!=0)p.slots[shortSlot]=new short[shortLen];
        if(intLen!=0)p.slots[intSlot]=new int[intLen];
        if(longLen!=0)p.slots[longSlot]=new long[longLen];
    }
    public static void applyUpdate(Frame f){
        if(f.kind!=150)return;
        if(CityController.shortAt(1,f)!=0)
        if(CityController.shortAt(5,f)!=currentValue(f))
        CityController.apply(f);
    }
    /**
     * When the key has flag 1 and is unlocked, the looked-up limit is clamped to 1..3, so 7
     * becomes 3 and 0 becomes 1. Otherwise it is returned unchanged.
     */
    private static int clampLimit(short key,Frame i){
        int r=lookup(key,6,i);
        if(hasFlag(key,(byte)1,i))
        if(CityController.isUnlocked(key,i)){
            int data=r;
            if(3<(int)data)data=(int)3;
            r=data;
            if(1>(int)data)data=(int)1;
            r=data;
        }
        return r;
    }
    public static boolean isOpen(Frame f){
        switch(f.kind){
            default:return !((byte)f.state==(byte)0||(byte)1==(byte)f.state)?false:true;
            case 0x54:return f.flag!=0?true:false;
        }
    }
    public static void linkNodes(Frame a,Frame b,Frame v){
        CityController.reset(session());
        v.slots[1]=a;
        v.slots[3]=b;
        v.slots[0]=null;
        registerEntry(((Frame)v.slots[4]));
    }
    /**
     * Allocates one extra byte so the copy is followed by a 0 terminator. The terminator is
     * written at lengthOf(f)-1, which assumes lengthOf reports the new array length.
     */
    public static void setText(byte[] src,int pos,int len,Frame f){
        f.slots[0]=null;
        f.slots[0]=new byte[len+1];
        copyBytes(((byte[])f.slots[0]),src,0,pos,len);
        ((byte[])f.slots[0])[(CityController.lengthOf(f)-1)]=0;
    }
    public static boolean hasData(Frame p){
        boolean r;
        switch(p.kind){
            default:r=((InputStream)p.slots[3])!=null;
            return r?true:false;
            case 0x59:r=((byte[])p.slots[1])!=null;
            return r?true:false;
        }
    }
    public static void createChildren(Frame f){
        f.slots[0]=new Frame(0x63);
        f.slots[1]=(Frame)f.slots[0];
        f.slots[2]=new Frame(0x71);
    }
    /**
     * Copies exactly four elements, so src needs at least four. A shorter src throws.
     */
    public static short[] copyShorts(short[] src){
        short[] d=new short[4];
        d[0]=src[0];
        d[1]=src[1];
        d[2]=src[2];
        d[3]=src[3];
        return d;
    }
    /**
     * Same redirection as setActiveRecursive: non-overlay frames forward to the session overlay
     * and only flag themselves.
     */
    public static void setHidden(boolean hidden,Frame f){
        if(f.kind!=0xa2){
            setHidden(hidden,overlayOf(session()));
            f.flag=1;
            return;
        }
        f.flag=(short)(hidden?1:0);
    }
    /**
     * Command 0 first pushes an empty text child and deactivates the view. Any other command
     * activates it.
     */
    public static void handleEvent(int cmd,Frame view){
        final boolean condition=cmd!=0;
        if(!condition)pushChild(new Frame(CityController.text(""),11),view);
        setActiveState(condition,((Frame)view.slots[0]));
        CityController.setCommand((byte)cmd,((Frame)view.slots[0]));
    }
    private static void refreshChild(Frame p){
        Frame t=((Frame)p.slots[1]);
        refreshView(t);
        Frame first=CityController.firstChild(t);
        if(first!=null)CityController.show(first,(Frame)p.slots[2]);
    }
    public static void resetRecursive(Frame node){
        switch(node.kind){default:
            node.flag=0;
            CityController.setIntArray0(0,0,node);
            setShown(false,node);
            break;
            // Kind 0x1e is a wrapper, so the reset passes to its slot-1 child instead.
            case 0x1e:resetRecursive(((Frame)node.slots[1]));
            break;
        }
    }
    public static int writeSection(Frame f,int n,byte[] buffer,int offset){
        final Frame r=((Frame)f.slots[2]);
        final int total=offset+n;
        writeRange(buffer,offset,n,r);
        return total;
    }
    public static void setEnabledRecursive(boolean state,Frame f){
        if(f.kind!=42){setEnabledRecursive(state,((Frame)f.slots[1]));return;}
        boolean t=state;
        CityController.setActive(t,((Frame[])f.slots[2])[1]);
    }
}
