/*
 * Loads and prepares per-stage game data from resource packs and keeps all of it in static fields
 * that later code reads directly. The data covers font glyph maps and metrics, per-car frame
 * tables, and one long sequential stream of stage records, from which lane offsets and image
 * strips are then derived. loadTrack2 must run before buildTrackSegments, updateHitboxes and
 * loadLevelImages, because they read the controlPoints, anchorSeq, scaleFactor, hitBoxes,
 * actorBoxes and stageParams that it fills. All reads go through a cursor over the open pack, so
 * the order of reads must match the stream layout exactly.
 */
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Image;

public final class GameMenu extends GameCanvas
{    
    /**
     * Eight fixed ids kept in this order; the fourth breaks the ascending run, so an entry can't
     * be computed from its position.
     */
    public static final int[] frameOrder={
        0,
        1,
        2,
       94,
        3,
        4,
        5,
        6};
        
    public static final int[] choiceIds;
    public static final int[] bonusIds;
    public static int[] cellTypes;
    public static final int[] cheatCode;
    public static final int[] colorTable;
    
    public static int flagCount;
    public static int mapWidth;
    public static int frameCount2;
    public static int tickCount;
    public static int pathCount;
    /**
     * pathCount pairs of words read by loadTrack2; left untouched when pathCount is zero.
     */
    public static int[][] gridLayouts;
    public static boolean dataLoaded;
    public static int cellSize;
    public static int cellCount;
    /**
     * Indexed [car][table][frame]: table 0 holds one word per frame and tables 1 and 2 hold scaled
     * fixed-point values; sized for six cars on the first loadFrames call.
     */
    public static int[][][] frameData;
    public static boolean mirrored;
    
    public static TextLabel[] effectSprites;
    /**
     * Scratch pixels for buildStrips; every strip overwrites it before it is copied into an image.
     */
    public static short[] decodeBuffer;
    public static TextLabel[] uiSprites;
    
    public static byte[][] fontGlyphs;
    public static short[][] fontMetrics;
    /**
     * Seventeen stage values filled by loadTrack2 in stream order, not index order; buildStrips
     * gets its divisor from index 5.
     */
    public static int[] stageParams;      
    /**
     * Filled by copyWithGap in loadLevelImages and then read as the source colours for
     * buildStrips.
     */
    public static short[] lineBuffer;
    public static short[][] animFrames;
    public static Image[][] imageStrips;
    /**
     * Per land, the strip widths stored at the same indices as the images in imageStrips.
     */
    public static int[][] scoreTable;

    public static int bonusCount;
    public static int fogStart;
    public static int anchorSeq;
    public static int lastHitId;
    public static int startX;
    public static int startY;
    public static int colorBg;
    /**
     * Holds bits 4–6 of one stage byte, so it ranges 0–7; it divides anchorSeq in both loadTrack2
     * and buildTrackSegments.
     */
    public static byte scaleFactor;
    public static int scaleStep;
    public static int ringSize;
    public static int blockCount;
    /**
     * Per ring segment, toAngle of a signed 5-bit field times 3; parallel to historyBuffer,
     * bankBytesA and bankBytesB, all ringSize long.
     */
    public static int[] nodeX;
    public static int[] historyBuffer;
    public static byte[] bankBytesA;
    public static byte[] bankBytesB;
    
    /**
     * One [offset, 0] pair per ring segment, built by buildTrackSegments from controlPoints.
     */
    public static int[][] animSequences;
    /**
     * Triples of [segment index, lane, extra byte]; buildTrackSegments walks them in stored order
     * and fills segments up to each index, so the indices are treated as rising.
     */
    public static int[][] controlPoints;
    public static int eventCount;
    public static byte[] bankBytesC;
    /**
     * Per event, a list of records whose first element is the kind and whose length depends on
     * that kind; bankBytesC holds each event's record count.
     */
    public static short[][][] eventData;
    public static int triggerCount;
    public static int[] frameDelays;
    public static int[][] mapCellsC;
    public static byte[] bankBytesD;
    public static int itemCount;
    public static int[] animTimesX;
    public static int wallCount;
    public static int[] animTimesY;
    public static int[] animTimesZ;
    public static int[][] mapCellsD;
    /**
     * Per actor, [off id, on id, mode, mass, layer], or null when either id was the 255 marker.
     */
    public static short[][] hitBoxes;
    public static int actorCount;
    /**
     * Per actor, [active id, sprite type], or null when either was 255; same length as hitBoxes.
     */
    public static short[][] actorBoxes;
    public static int[] actorX;
    public static int[] actorY;
    public static byte[] actorTypes;
    public static int tileCount;
    public static byte[] objectTypeIndex;
    public static short[] objectOffsetX;
    /**
     * ringSize × blockCount words; cellOffsetX, cellOffsetY and cellActivated have the same
     * length.
     */
    public static short[] cellFlags;
    public static short[] cellOffsetX;
    public static short[] cellOffsetY;
    public static boolean[] cellActivated;
    
    public static byte[] scriptBytesA;
    public static byte[] scriptBytesB;
    public static byte[] scriptBytesC;

    public static byte[] laneA2;
    public static byte[] laneB2;
    public static byte[] laneC;
    public static byte[] laneD;
    public static int spriteMargin;

    public static int spriteFadeA;
    public static int goldTime;
    public static int silverTime;
    public static int checkpointCount;
    public static int[] checkpointIds;
    public static short[] checkpointX;
    public static short[] checkpointY;

    public static int grassColorA;
    public static int friction;
    public static int rumbleColorB;
    public static int brakeRate;
    public static int boostRate;
    public static int dragRate;
    public static int chunkCount;
    public static int chunkSize;
    public static int chunkOffset;
    
    public static int mainSpriteIndex;
    public static int mainSpriteFrame;   
    public static int accelerometerX;
    public static int cameraY;
    
    public static int alignedTarget;
    public static int initialFlag;
    
    /**
     * Reads three font tables from pack entries 0–2 into fontGlyphs and fontMetrics. It never
     * opens a pack itself, so the caller must already have one open. Each entry holds a glyph
     * count, the highest character code, four metric words, then one character code per glyph, and
     * the table maps each code to that glyph's position. A read failure or a code above the stated
     * maximum throws; the exception is caught and logged, and the remaining fonts are not loaded.
     */
    private static void loadFonts()
    {
        fontGlyphs=new byte[3][];
        fontMetrics=new short[3][4];
        
        try{
            for(int fontIndex=0;fontIndex<3;fontIndex++)
            {
                
                seekEntry(0+fontIndex);
                
                // Number of glyphs, and so the number of character codes that follow the metrics.
                int charCount=readWord();
                
                int maxIndex=readWord();
                // Sized so the highest code is a valid index; a maximum of 122 gives 123 slots.
                fontGlyphs[fontIndex]=new byte[maxIndex+1];
                
                // メトリクス読み込み
                for(int i=0;i<4;i++) 
                    fontMetrics[fontIndex][i]=
                        (short)readWord();
                
                // Codes the entry never lists keep 0, which is also the value stored for the first
                // glyph.
                for(int i=0;i<fontGlyphs[fontIndex].length;i++) fontGlyphs[fontIndex][i]=0;
                
                // 各レターの文字コード読み込み
                
                for(int i=0;i<charCount;i++)
                {
                    int code=readWord();
                    
                    // Stores the glyph's position in the list; the byte cast keeps only the low 8
                    // bits, so glyph 200 is stored as -56.
                    fontGlyphs[fontIndex][code]=(byte)i;
                }     
            }
        }catch(Exception e){log("Error LoadFonts: "  +e);}
    }    
    /**
     * Builds a TextLabel into uiSprites[fontSet] from resource spriteIndex and installs that
     * font's glyph map and metrics. loadFonts must have run first, and uiSprites must already be
     * long enough for fontSet. The four metric words go to letter spacing, line gap, line height
     * and space width, in file order.
     */
    private static void setupSprite(int spriteIndex,int fontSet) throws Exception
    {
        uiSprites[fontSet]=new TextLabel();
        
        uiSprites[fontSet].load(loadResource(spriteIndex),0);
        uiSprites[fontSet].glyphs.setData(fontGlyphs[fontSet]);
        uiSprites[fontSet].glyphs.letterSpacing=fontMetrics[fontSet][0];
        uiSprites[fontSet].glyphs.lineGap=fontMetrics[fontSet][1];
        uiSprites[fontSet].glyphs.lineHeight=fontMetrics[fontSet][2];
        uiSprites[fontSet].glyphs.spaceWidth=fontMetrics[fontSet][3];
    }
    /**
     * Reads 36 frame records for one car from pack /3 into frameData[carID]. Each record is a word
     * followed by two signed bytes; each byte is turned into fixed point and multiplied by one
     * constant ratio, so tables 1 and 2 hold scaled values. frameData is sized for six cars on the
     * first call, so carID must be 0–5, and later calls leave the other cars' tables in place.
     */
    private static void loadFrames( int carID)
    {
        // Computed once per call and applied to both signed-byte fields below.
        int scale=fixedDiv(434176,520192);
        
        openPack("/3");        
        // Each car owns four consecutive slots in AnimTable.resourceIds; the one at offset 2 names
        // its frame entry.
        seekEntry(AnimTable.resourceIds[carID*4+2]);
        
        if(frameData==null)
        {
            frameData=new int[6][3][];    
        }
        
        frameData[carID][0]=new int[36];
        frameData[carID][1]=new int[36];
        frameData[carID][2]=new int[36];
        
        for(int k_tmp=0;k_tmp<36;k_tmp++)
        {
            frameData[carID][0][k_tmp]=readWord();

            // Read as signed, so a byte 0xFE becomes -2 before scaling.
            int colorType_tmp=readSignedByte();
            frameData[carID][1][k_tmp]=fixedMul(toFixed(colorType_tmp),scale);
            
            int rotx_tmp=readSignedByte();
            frameData[carID][2][k_tmp]=fixedMul(toFixed(rotx_tmp),scale);
        }
        closePack();
    }

    
    /**
     * Parses one stage entry of pack /3 into the static fields, strictly in stream order: header
     * values, path pairs, checkpoints, actors, completed ids, events, triggers, items, walls,
     * tiles, then per-segment ring data and control points. Every read moves the cursor, so
     * adding, dropping or reordering one read shifts every later field. Count fields size the
     * arrays that follow them, and several blocks leave their previous arrays in place when the
     * count is zero. Any exception is logged together with the entry id.
     */
    private static void loadTrack2(int dashListId)    
    {    
        try{
            openPack("/3");        

            seekEntry(dashListId);
            
            // Indices are filled out of order below: 8–14 first, 2–7 next, 15–16 later and 0–1
            // near the end.
            stageParams=new int[17];
            
            {
                
                // The first 144 bytes of the entry are not used here and are passed over.
                skipBytes(144);
                
                stageParams[8]=readUnsignedByte();
                stageParams[9]=readColor();
                stageParams[10]=readColor();
                bonusCount=readColor();
                stageParams[11]=readColor();
                stageParams[12]=readColor();
                stageParams[13]=readColor();
                stageParams[14]=readColor();

                fogStart=readWord();
                stageParams[2]=readUnsignedByte();
                stageParams[3]=readUnsignedByte();
                stageParams[4]=readUnsignedByte();
                stageParams[5]=readWord();
                stageParams[6]=readWord();
                stageParams[7]=readWord();
                anchorSeq=readWord();
                lastHitId=readWord();
                startX=readColor();
                startY=readColor();

                
                scaleFactor=(byte)readUnsignedByte();
                // Keeps bits 4–6 only: a byte 0x35 gives (0x30 >> 4) = 3.
                scaleFactor=((byte)((scaleFactor & 0x70) >> 4));
                
                // Twice anchorSeq divided by scaleFactor, the same lane width that
                // buildTrackSegments computes; anchorSeq 300 with scaleFactor 3 gives 200.
                scaleStep = (((anchorSeq * 2) / ((scaleFactor))));                
                
                colorBg=readColor();
                // Read only to move the cursor; the value is dropped.
                readColor();
                grassColorA=readColor();
                friction=readColor();
                rumbleColorB=readColor();
                brakeRate=readColor();
                boostRate=readColor();
                
                
                chunkSize=readWord();
                chunkOffset=readWord();
                chunkCount=readWord();
                dragRate=readWord();
                readColor();
                readColor();
                stageParams[15]=readColor();
                stageParams[16]=readColor();
                
                pathCount=readUnsignedByte();
                
                // With zero paths nothing is read here and gridLayouts keeps its earlier value.
                if(pathCount!=0)
                {
                    gridLayouts=new int[pathCount][2];
                    
                    for(int i=0;i<pathCount;i++)
                    {
                        gridLayouts[i][0]=readWord();
                        gridLayouts[i][1]=readWord();
                    }
                }
                spriteMargin=readWord();
                spriteFadeA=readUnsignedByte(); 
                goldTime=readUnsignedByte(); 
                silverTime=readUnsignedByte();
                checkpointCount=readUnsignedByte();
                
                // Zero checkpoints sets the arrays to null, so later code sees no checkpoints
                // rather than a previous stage's data.
                if(checkpointCount!=0)
                {
                    checkpointIds=new int[checkpointCount];
                    checkpointX=new short[checkpointCount];
                    checkpointY=new short[checkpointCount];
                    
                    for(int i=0;i<checkpointCount;i++)
                    {
                        checkpointIds[i]=readColor(); 
                        checkpointX[i]=(short)readWord();
                        checkpointY[i]=(short)readWord();
                    }
                }
                else
                {
                    checkpointIds=null;
                    checkpointX=null;
                    checkpointY=null;
                }
                
                {
                    // The count goes both to actorCount and to a local; every actor record has the
                    // same fixed layout.
                    int count=actorCount=readWord();
                    
                    if(count>0)
                    {
                        actorX=new int[count];
                        actorY=new int[count];
                        actorTypes=new byte[count];
                        hitBoxes=new short[count][];
                        actorBoxes=new short[count][];
                        
            
                        for(int i=0;i<count;i++)
                        {
                            // 255 は未使用 (-1)
                            int switchOffSpriteId_tmp=readUnsignedByte();
                            // 255 is the "none" marker and becomes -1; the other ids below follow
                            // the same rule.
                            int switchOffSpriteId=switchOffSpriteId_tmp==255?-1:switchOffSpriteId_tmp;
                            
                            int switchOnSpriteId_tmp=readUnsignedByte();
                            int switchOnSpriteId=switchOnSpriteId_tmp==255?-1:switchOnSpriteId_tmp;
                            
                            byte mode=(byte)readRawByte();
                            
                            int mass=readUnsignedByte();
                            int layer=readUnsignedByte();
                            
                            int activeId_tmp=readUnsignedByte();
                            int activeId=activeId_tmp==255?-1:activeId_tmp;
                  
                            int spriteType_tmp=readUnsignedByte();
                            int spriteType=spriteType_tmp==255?-1:spriteType_tmp;
                         
                                  
                            // A hit box exists only when both switch ids are present; otherwise
                            // hitBoxes[i] stays null, and updateHitboxes skips null entries.
                            if(switchOffSpriteId>=0&&switchOnSpriteId>=0)
                            {
                                hitBoxes[i]=new short[5];
                                hitBoxes[i][0]=(short)(switchOffSpriteId);
                                hitBoxes[i][1]=(short)(switchOnSpriteId);
                                hitBoxes[i][2]=(short)(mode);
                                hitBoxes[i][3]=(short)(mass);
                                hitBoxes[i][4]=(short)(layer);
                                
                            }

                            
                            // Likewise, an actor box needs both the active id and the sprite type
                            // to be present.
                            if(activeId>=0&&spriteType>=0)
                            {
                                actorBoxes[i]=new short[2];
            
                                actorBoxes[i][0]=(short)activeId;
                                actorBoxes[i][1]=(short)spriteType;
                            }
                                                                                        
                            actorX[i]=readWord();
                            actorY[i]=readWord();
                            
                            // A byte between the position and the type that is read and dropped.
                            readRawByte();
                             
                            actorTypes[i]=(byte)readUnsignedByte();
                        }
                    }
                }
                
                {
                    // 回数読み込み
                    
                    int count=readUnsignedByte();
                    
                    if(count>0)
                    {
                        for(int i=0;i<count;i++)
                        {
                            // Each listed id is passed to markDone; the count byte alone decides
                            // how many ids follow.
                            markDone(readUnsignedByte());
                        }
                    }
                }
                
                {
                    // 回数読み込み
                    
                    eventCount=readWord();
                    
                    if(eventCount>0)
                    {
                        bankBytesC=new byte[eventCount];

                        eventData=new short[eventCount][][];
                
                        for(int i=0;i<eventCount;i++)
                        {
                            // Record count for event i, which also sets the length of
                            // eventData[i].
                            bankBytesC[i]=(byte)readUnsignedByte();
                            
                            eventData[i]=new short[bankBytesC[i]][];
                            
                            for(int k=0;k<bankBytesC[i];k++)
                            {
                                // 種類ごとに要素数が異なる
                                byte kind=(byte)readUnsignedByte();

                           
                                // The kind byte decides how many fields follow: kind 0 reads three
                                // bytes, kinds 1 and 3 four words, kind 2 six words, kind 6 nine
                                // words and kind 5 one word. Any other kind reads nothing more and
                                // leaves the record null, so the next byte in the stream is taken
                                // as the next kind.
                                if(kind==0)
                                {
                                    eventData[i][k]=new short[4];
                                    eventData[i][k][0]=(short)kind;
                                    eventData[i][k][1]=(short)readUnsignedByte();
                                    eventData[i][k][2]=(short)readUnsignedByte();
                                    eventData[i][k][3]=(short)readUnsignedByte();
                                    
                                }
                                else if(kind==1)
                                {
                                    eventData[i][k]=new short[5];
                                    eventData[i][k][0]=(short)kind;
                                    eventData[i][k][1]=(short)readWord();
                                    eventData[i][k][2]=(short)readWord();                          
                                    eventData[i][k][3]=(short)readWord();
                                    eventData[i][k][4]=(short)readWord();
                                    
                                    
                                }       
                                else if(kind==2)
                                {
                                    eventData[i][k]=new short[7];
                                    eventData[i][k][0]=(short)kind;
                                    eventData[i][k][1]=(short)readWord();
                                    eventData[i][k][2]=(short)readWord();                          
                                    eventData[i][k][3]=(short)readWord();
                                    eventData[i][k][4]=(short)readWord();
                                    eventData[i][k][5]=(short)readWord();
                                    eventData[i][k][6]=(short)readWord();
                                    
                                    
                                }       
                                else if(kind==3)
                                {
 
                                    eventData[i][k]=new short[5];
                                    eventData[i][k][0]=(short)kind;
                                    eventData[i][k][1]=(short)readWord();
                                    eventData[i][k][2]=(short)readWord();                          
                                    eventData[i][k][3]=(short)readWord();
                                    eventData[i][k][4]=(short)readWord();
                               
                                    
                                }           
                                else if(kind==6)
                                {
                                    eventData[i][k]=new short[10];
                                    eventData[i][k][0]=(short)kind;
                                    eventData[i][k][1]=(short)readWord();
                                    eventData[i][k][2]=(short)readWord();                          
                                    eventData[i][k][3]=(short)readWord();
                                    eventData[i][k][4]=(short)readWord();
                                    eventData[i][k][5]=(short)readWord();
                                    eventData[i][k][6]=(short)readWord();                          
                                    eventData[i][k][7]=(short)readWord();
                                    eventData[i][k][8]=(short)readWord();
                                    eventData[i][k][9]=(short)readWord();
                          
                                    
                                }        
                                else if(kind==5)
                                {
                                    eventData[i][k]=new short[2];
                                    eventData[i][k][0]=(short)kind;
                                    eventData[i][k][1]=(short)readWord();
                          
                                    
                                }
                            }
                        }
                    
                    }
                }
                
                {
                    triggerCount=readWord();
                    
                    if(triggerCount>0)
                    {
                        // Per trigger, a word into frameDelays, a byte into bankBytesD and two
                        // values into mapCellsC are read interleaved.
                        frameDelays=new int[triggerCount];
                        
                        
                        bankBytesD=new byte[triggerCount];
                        
                        
                        mapCellsC=new int[triggerCount][2];                        
                        
                        for(int i=0;i<triggerCount;i++)
                        {
                            frameDelays[i]=readWord();   
                            bankBytesD[i]=(byte)readUnsignedByte();
                            
                            for(int j=0;j<2;j++) mapCellsC[i][j]=readColor();
                        }
                    }
                }        
                
                {
                    itemCount=readUnsignedByte();
                    if(itemCount>=0)
                    {

                        // Five ints per item, flattened, so item 2 starts at index 10.
                        animTimesX=new int[itemCount*5];
                        
                        for(int i=0;i<itemCount;i++)
                        {
                            animTimesX[i*5+0]=readWord();
                            
                            // A signed byte scaled by ten: 0xF6 (-10) gives -100. The two fields
                            // below use the same rule.
                            animTimesX[i*5+1]=(byte)readRawByte()*10;
                            
                            animTimesX[i*5+2]=(byte)readRawByte()*10;
                            
                            animTimesX[i*5+3]=(byte)readRawByte()*10;
                            
                            animTimesX[i*5+4]=readUnsignedByte();
                        }
                    }
                    
                    {
                        wallCount=readUnsignedByte();
                        
                        if(wallCount>0)
                        {
                            // Four ints per wall, flattened the same way as animTimesX.
                            animTimesY=new int[wallCount*4];                            
                            
                            for(int i=0;i<wallCount;i++)
                            {
                                animTimesY[i*4+0]=readColor();
                                animTimesY[i*4+1]=readColor();
                                animTimesY[i*4+2]=readUnsignedByte();
                                animTimesY[i*4+3]=readUnsignedByte();
                            }
                        }}
                }
                
                {
                    // 個数読み込み
                    
                    tileCount=readWord();

                    if(tileCount>0)
                    {
                        // Per tile: a type byte and a horizontal offset word.
                        objectTypeIndex=new byte[tileCount];
                        
                        objectOffsetX=new short[tileCount];
                        
                        for(int i=0;i<tileCount;i++)
                        {
                            objectTypeIndex[i]=(byte)readUnsignedByte();                            
                            
                            objectOffsetX[i]=(short)readWord();
                        }
                    }
                }
                
                {
                    //-----------------------------------------
                    // 個数読み込み
                    //-----------------------------------------
                    
                    ringSize=readWord();

                    // Blocks per ring segment; together with ringSize it sets how many cell words
                    // are read below.
                    blockCount=readUnsignedByte();

                    stageParams[0]=readUnsignedByte();
                    stageParams[1]=readUnsignedByte();
                 
                    initialFlag=readSignedShort();
                    // Both fields start from the same signed value.
                    alignedTarget=initialFlag;
                    
                    
                    // Every ring array has exactly ringSize entries, one per track segment, and
                    // later loops index them by segment.
                    nodeX=new int[ringSize];
                    historyBuffer=new int[ringSize];
                    bankBytesA=new byte[ringSize];
                    bankBytesB=new byte[ringSize];
                    
                    for(int i=0;i<ringSize;i++)
                    {
                        // 5ビットの符号付き値を展開
                        
                        int info_tmp=readWord();
                        // The packed word holds dx in bits 10–14, dy in bits 5–9, a 5-bit value in
                        // bits 0–4 and a flag in bit 15. A 5-bit field above 15 is negative: 20
                        // becomes 20 - 32 = -12.
                        int unsignedDx=(info_tmp>>10) & 0x1f;
                        int dx=unsignedDx>15?unsignedDx-32:unsignedDx;
                        // dx is tripled before conversion, so -12 gives toAngle(-36); dy below is
                        // converted unscaled.
                        nodeX[i] =toAngle(dx*3);
                        
                        
                        int unsignedDy=(info_tmp >>5) & 0x1f;
                        int dy=unsignedDy>15?unsignedDy-32:unsignedDy;                        
                        historyBuffer[i] =toAngle(dy);
                        
                        bankBytesA[i]
                                         =(byte)(info_tmp & 0x1f);
                        bankBytesB[i]
                                  =(byte)(
                                ((info_tmp>>15) & 0x1)
                                );
                    }                                        
                    
                    // One unsigned byte per segment, read only after all the packed words.
                    animTimesZ=new int[ringSize];
                    for(int i=0;i<ringSize;i++) animTimesZ[i]=readUnsignedByte();
                    
                    laneA2=new byte[ringSize];
                    laneB2=new byte[ringSize];
                    laneC=new byte[ringSize];
                    laneD=new byte[ringSize];

                    for(int idx=0;idx<ringSize;idx++)
                    {
                        // 4ビットずつに分解
                        
                        int info_tmp=readWord();
                
                        // Each segment word splits into four nibbles from high to low: 0x1234
                        // gives laneA2 1, laneB2 2, laneC 3 and laneD 4.
                        laneA2[idx]                        
                                  =(byte)(
                                ((info_tmp>>12) & 0xf)
                                );
                                                
                        laneB2[idx]                        
                                  =(byte)(
                                ((info_tmp>>8) & 0xf)
                                );
                                                                
                        laneC[idx]                        
                                  =(byte)(        
                                ((info_tmp>>4) & 0xf)
                                );
                        
                        laneD[idx]                        
                                  =(byte)(
                                (info_tmp & 0xf)
                                );
                    }
                    
                    // One word per block on every segment: 100 segments of 3 blocks read 300
                    // words. Only cellFlags is filled here; the offsets start at zero and the
                    // activation flags at false.
                    int sideBlockCount=ringSize*blockCount;    
                    cellFlags=new short[sideBlockCount];
                    cellOffsetX=new short[sideBlockCount];
                    cellOffsetY=new short[sideBlockCount];
                    cellActivated=new boolean[sideBlockCount];
                    
                    for(int i=0;i<sideBlockCount;i++)
                    {
                        cellFlags[i]=(short)readWord();
                        
                    }
                    
                    mapCellsD=new int[ringSize][2];                                                     
                    
                    for(int i=0;i<ringSize;i++)
                    {
                        // The first word of each pair is stored negated.
                        mapCellsD[i][0]=readWord()*(-1);     
                                         
                        mapCellsD[i][1]=readWord();
                    }
                    
                    scriptBytesA=(new byte[ringSize]);
                    
                    for(int i=0;i<ringSize;i++)
                        scriptBytesA[i]=(byte)readUnsignedByte();
                    
                    scriptBytesB=(new byte[ringSize]);
                    
                    for(int i=0;i<ringSize;i++)
                        scriptBytesB[i]=(byte)readUnsignedByte();
                    
                    scriptBytesC=(new byte[ringSize]);
                    
                    for(int i=0;i<ringSize;i++)
                        scriptBytesC[i]=(byte)readUnsignedByte();
                    
                    // 個数読み込み
                    
                    int count=readWord();

                    // count is independent of ringSize; of the two bytes per point,
                    // buildTrackSegments uses the first as the lane.
                    controlPoints=new int[count][];
                    
                    for(int i=0;i<count;i++)
                    {
                        controlPoints[i]=new int[3];
                        
                        controlPoints[i][0]=readWord();
           
                        controlPoints[i][1]=(short)readUnsignedByte();
                        
                        controlPoints[i][2]=(short)readUnsignedByte();
                    }                    
                }
                // Six words and then one byte are read only to keep the cursor aligned with the
                // fields that follow.
                readWord();
                readWord();
                readWord();
                readWord();
                readWord();
                readWord();

                readUnsignedByte();
                
                mainSpriteIndex=readUnsignedByte();
                mainSpriteFrame=readUnsignedByte();
                
                accelerometerX=readSignedShort();
                // cameraY starts from the same signed value as accelerometerX.
                cameraY=accelerometerX;
                
            }
            
        }catch(Exception e){log(""+e+": loadTrack("+dashListId+")");}
        closePack();
        
    }        
    /**
     * Fills animSequences with one [offset, 0] pair per ring segment by walking controlPoints,
     * where each point gives a segment index and a lane. Segments within a run of same-lane points
     * get that lane's centre; between points in different lanes the offset moves by a constant
     * integer step per segment. After the last point, the remaining segments head toward the first
     * point's lane, or stay flat when the two lanes match. loadTrack2 must have run, and
     * scaleFactor must be nonzero.
     */
    private static void buildTrackSegments()
    {
        int laneOffset_laneIndex=0;
        
        int laneMax_laneIndex=controlPoints.length;

        // The track width of 2 × anchorSeq split into scaleFactor lanes; anchorSeq 300 with
        // scaleFactor 3 gives 200.
        int laneWidth=(anchorSeq<<1)/scaleFactor;
        
        
        // The next segment to fill; it only grows, so each segment is written once and is never
        // revisited.
        int nextSegment=0;
        
        animSequences=new int[ringSize][];
        
        while(laneOffset_laneIndex<laneMax_laneIndex)
        {
            // Lane 0's centre lies half a lane in from -anchorSeq, and lane n adds n widths. With
            // width 200 and anchorSeq 300, lanes 0, 1 and 2 sit at -200, 0 and 200.
            int laneOffset_pointY0=-anchorSeq+(laneWidth>>1);
            int laneOffset_pY0=laneOffset_pointY0+laneWidth*controlPoints[laneOffset_laneIndex][1];
            
            int nextPoint_laneIndex=laneOffset_laneIndex+1;
            
            // 同じ列
            
            while(nextPoint_laneIndex<laneMax_laneIndex&&
                    controlPoints[laneOffset_laneIndex][1]==controlPoints[nextPoint_laneIndex][1])
            {
                // Fills up to and including the next point's index with the flat offset, then
                // makes that point the current one, so a run of same-lane points becomes one flat
                // stretch.
                while(nextSegment<=controlPoints[nextPoint_laneIndex][0])
                {
                    animSequences[nextSegment]=new int[2];
                    animSequences[nextSegment][0]=laneOffset_pY0;
                    animSequences[nextSegment][1]=0;
                    nextSegment++;
                }
                laneOffset_laneIndex=nextPoint_laneIndex;
                nextPoint_laneIndex++;
            }
            
            // 次が有効
            if(nextPoint_laneIndex<laneMax_laneIndex)
            {
                int laneOffset_pointY1=-anchorSeq+(laneWidth>>1);
                int laneOffset_pY1=laneOffset_pointY1+laneWidth*controlPoints[nextPoint_laneIndex][1];
        
                // 補間点の計算
                int step= (fromFixed((toFixed(laneOffset_pY1-laneOffset_pY0))/(controlPoints[nextPoint_laneIndex][0]-controlPoints[laneOffset_laneIndex][0])));                         
                    
                // step is the lane gap divided by the segment gap, taken through fixed point back
                // to an integer. From lane 0 at segment 10 to lane 1 at segment 20, once segments
                // up to 10 are filled: a gap of 200 over 10 segments gives 20, so segments 11 to
                // 20 get -180, -160 … 0 and end on lane 1.
                int h=laneOffset_pY0+step;
                while(nextSegment<=controlPoints[nextPoint_laneIndex][0])
                {
                    animSequences[nextSegment]=new int[2];
                    animSequences[nextSegment][0]=(h);
                    animSequences[nextSegment][1]=0;          
                    nextSegment++;  
                    h   +=step;
                }
            
                // The next point becomes the current one, and the outer loop starts again from it.
                laneOffset_laneIndex=nextPoint_laneIndex;
                continue;
            }
            
            // もう存在しない
            int step;
            int h;
                
            // No point follows, so the tail heads toward the first point's lane, dividing by the
            // index gap around the ring to controlPoints[0][0].
            if(controlPoints[laneOffset_laneIndex][1]!=controlPoints[0][1])
            {
                int laneOffset_pointY1=-anchorSeq+(laneWidth>>1);
                int laneOffset_pY1=laneOffset_pointY1+laneWidth*controlPoints[0][1];
                
                step=(fromFixed((toFixed(laneOffset_pY1-laneOffset_pY0))/(controlPoints[0][0]+ringSize-controlPoints[laneOffset_laneIndex][0])));                                        
                h=laneOffset_pY0+step;
            }
            else
            {
                // The last point shares the first point's lane, so the remaining segments keep a
                // flat offset.
                h=laneOffset_pY0;
                step=0;
            }
            
            // Fills every remaining segment up to ringSize, so no entry is left null once at least
            // one control point exists.
            while(nextSegment<ringSize)
            {        
                animSequences[nextSegment]=new int[2];
                animSequences[nextSegment][0]=h;
                animSequences[nextSegment][1]=0;
                nextSegment++;
                h +=step;
            }
            
            // nextPoint_laneIndex is past the end at this point, which ends the outer loop.
            laneOffset_laneIndex=nextPoint_laneIndex;
        }
    }
    /**
     * Walks the hit boxes built by loadTrack2 in one of two modes. With isLoad true it passes each
     * box's slot, off id and a measured width to drawSpan, then resets every actor-box sprite
     * whose glyph data is present. With isLoad false it only hands the off id, and any actor-box
     * id, to markLoaded. actorBoxes must be indexed in step with hitBoxes, as loadTrack2 builds
     * them.
     */
    private static void updateHitboxes(boolean isLoad)
    {
        // No actors were read, so there is nothing to register.
        if(hitBoxes==null) return;        
        for(int h=0;h<hitBoxes.length;h++)
        {
            if(hitBoxes[h]==null) continue; 
               
            int switchOffSpriteId=hitBoxes[h][0];
            int switchOnSpriteId=hitBoxes[h][1];

            if(isLoad)
            {         
                // Slot 65 + h keeps each box's span apart, so box 3 uses slot 68. The width is
                // measureWidth on the off-id sprite, given the box's second value.
                drawSpan(65+h,(switchOffSpriteId),effectSprites[switchOffSpriteId].measureWidth(switchOnSpriteId,0),5);
            }
            else {
                markLoaded((switchOffSpriteId));
            }
                                    
            if(actorBoxes[h]!=null)
            {
                int activeId=actorBoxes[h][0];
                
                if(activeId>=0)
                {                     
                    if(!isLoad) markLoaded((activeId));
                }
            }
        }
        
            
        if(isLoad)
        {
            // Runs after the first loop, so every drawSpan call finishes before any actor sprite
            // is reset.
            for(int h=0;h<hitBoxes.length;h++)
            {
                
                if(actorBoxes[h]!=null)
                {
                    
                    TextLabel font=effectSprites[actorBoxes[h][0]];
                    
                    // Sprites without loaded glyph data are skipped.
                    if(font.glyphs.loadedData==null) continue;
                
                    font.setRegion(0,0,-1,-1);                    
                    font.clear();
                }
            }
            
        }
    }
    /**
     * Turns one land's frame data into image strips. It copies animFrames[landIndex] into
     * lineBuffer with copyWithGap, drops the source, and then builds strips of widths 45 to 500
     * into imageStrips[landIndex] and scoreTable[landIndex]. It can run only once per land,
     * because a second call would find the source null. The strip divisor comes from
     * stageParams[5], so loadTrack2 must have run first.
     */
    private static void loadLevelImages(int landIndex)
            throws Exception    
    {
        copyWithGap(
                animFrames[landIndex],               
                lineBuffer,
                0,
                64,
                64,
                16);
        
        
        // Dropping the reference lets the source array be reclaimed once nothing else holds it.
        animFrames[landIndex]=null; //#開放

        buildStrips(
                lineBuffer,                                
                imageStrips[landIndex]
                ,scoreTable[landIndex],
                45,
                500,
                stageParams[5]);
    }
    
        
    
    /**
     * Creates one 2-pixel-high image per width from numMinPix to numMaxPix in steps of 16, and
     * records each width in areas at the same index. For each width, renderStrip writes ARGB4444
     * pixels into decodeBuffer, which are then copied into a new mutable image through Nokia
     * DirectGraphics. From 45 to 500 there are 29 strips, of widths 45, 61 … 493. strips and areas
     * therefore need 29 slots, and decodeBuffer needs at least 493 × 2 shorts.
     */
    private static void buildStrips(
                                            short[] colorsARGB4444,
                                            Image[] strips,
                                            int[] areas,                                      
                                            int numMinPix,
                                            int numMaxPix,                                      
                                            int divideValue
                                            )
    {
        int arrayInx=0;
                    
        for(int i=numMinPix;i<=numMaxPix;i+=16)
        {
            // 256000 divided by the width, so width 45 gives 5688.
            int areaPerTile=256*1000/i;
            
            
            // Scaled by 15 over divideValue: with divideValue 100, width 45 gives 5688 × 15 / 100
            // = 853, and 853 % 16 = 5 is passed on.
            int divideX=areaPerTile*15/divideValue;

            int divideRemainder=divideX%16;
            
            renderStrip(
                    colorsARGB4444,
                    
                    decodeBuffer,
                    i,divideRemainder
                    ,2,0,0);
            
            
            
            Image baseImg=Image.createImage(i,2);

          
            // Format 4444 tells drawPixels the shorts are ARGB4444, and true keeps their alpha;
            // the scan length equals the width, so the two rows sit back to back in decodeBuffer.
            DirectUtils.getDirectGraphics(baseImg.getGraphics()).drawPixels(
                    
                    decodeBuffer
                    ,true,0,i,0,0,i,2,0,4444);
            
            strips[arrayInx]=baseImg;
            areas[arrayInx]=i;
            arrayInx++;
        }    
    }
    

    /**
     * Packs a 32-bit ARGB colour into ARGB4444 by scaling each 8-bit channel to 0–15 with
     * rounding: 255 becomes (3825 + 127) / 255 = 15, and 128 becomes 2047 / 255 = 8. Alpha is
     * taken with an unsigned shift, so opaque colours don't give a negative channel.
     */
    private static short toShortColor(int argb)
    {
        // 8ビット成分を四捨五入して4ビットへ
        int a=((argb>>>24)*15+127)/255,
              r=((((argb&0x00ff0000)>>16)*15+127)/255),
              g=((((argb&0x0000ff00)>>8)*15+127)/255),
              b=(((argb&0x000000ff)*15+127)/255);
        
        return (short)(a<<12 | r<<8 | g<<4 | b);
    }
    /**
     * Expands 4-bit red, green and blue back to 8 bits by repeating each nibble in both halves of
     * its byte, so 0xA becomes 0xAA and 0xF becomes 0xFF, spreading 0–15 evenly over 0–255.
     */
    private static int toArgbColor(short argb)
    {
        int a=argb>>>12,
              r=(argb&0x00000f00)>>8,
              g=(argb&0x000000f0)>>4,
              b=argb&0x0000000f;
        
        return (a<<4|a)<<24 | (r<<4|r)<<16 | (g<<4|g)<<8 | (b<<4|b);
    }

}
