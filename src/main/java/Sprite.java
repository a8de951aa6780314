/*
 * Loads a sprite's animation data from a resource file, animates it, and draws each frame as parts
 * cut from a shared image. create calls the private constructor, which runs loadResource to fill
 * the palette, frame parts, corner boxes and sequence tables, then loadFrames to map frames of
 * sequence 0 to image indexes in frameSlots. setSequence rebuilds frameSlots for another sequence,
 * while stepFrame and cycleFrame move frame forward using per-frame delays from sequenceData.
 * paint draws frameParts[frameSlots[frame]] through FRAME_CLIPS and the camera position, and
 * setFrame copies that image's corner boxes for the getMin and size queries.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite implements SpriteConfig{

  // image data
  public int[] frameSlots;
  /**
   * One array per image, four bytes per part: index into the clip table, rotation bits, then
   * signed x and y offsets from the sprite position.
   */
  public byte[][] frameParts;
  /**
   * Eight signed bytes per image: two boxes of x,y corner pairs, copied by setFrame into
   * currentCorners.
   */
  public byte[] cornerData;
  public byte[] paletteData;
  /**
   * One delay byte per sequence read from the file; the per-frame delays used for animation come
   * from sequenceData instead.
   */
  public byte[] sequenceDelays;
  
  // sequence frame data
  public short[] offsets;
  /**
   * frameCounts[s] is the number of frames in sequence s; sequenceData[s] holds two bytes per
   * frame, the image index then its delay.
   */
  public byte[] frameCounts;
  public byte[][] sequenceData;
  
  // state data: two boxes of corner coordinates for the current frame
  private byte[] currentCorners = new byte[8];

  public int                typeIndex;
  public int                tickCount;
  // current animation sequence number in <i>sequenceData</i>
  public int                sequence; 
  /**
   * Sequence used by stepFrame and cycleFrame for delay lookup; setSequence sets it together with
   * sequence.
   */
  public int                activeSequence;
  public int                frame;
  public int                spriteFlags;
  public Image              image;
  public byte               kind;
  /**
   * Kept at 1 while flipX is true and 0 otherwise, by toggleFlip.
   */
  public byte               flipBits;
  public boolean            flipX;
  public boolean            flipY;
  public byte						animPaused = 0; // animation only advances while 0
  public int                posX;
  public int                posY;
  public int                offsetX;
  public int                offsetY;
  public int                speedX;
  public int                speedY;
  public boolean visible;
  public boolean active;
    
  public byte[] scratch = null;
  public short[] spareShorts = null;


  /**
   * Leaves every array null and every counter zero; setFrame, paint and the frame-stepping methods
   * read those arrays, so they fail until the arrays are set.
   */
  public Sprite() {
  } // ***endmethod


  // --------------------------------------------------
  private Sprite(final int npcType, final int px, final int py, final byte npcKind) {
  	
  	// The file name is the type's SPRITE_FILES entry plus ".dat" at the resource root; it must
  	// load before frameCounts is read on the next line.
  	loadResource("/" + SpriteConfig.SPRITE_FILES[npcType] + ".dat");
  	// sequence is still 0 here, so the slots are sized for and filled from sequence 0.
  	this.frameSlots = new int[frameCounts[0]];
    loadFrames(this.sequence, this.frameSlots);

    this.active = true;
    this.visible = true;

    this.typeIndex = npcType;
    this.kind = npcKind;

    setPosition(px, py);
    
  } // ***endmethod


  // --------------------------------------------------
  public final void setFrame(int frame, boolean flipX, boolean flipY) {

    // Image index times eight finds its corner block, e.g. frameSlots[frame] = 5 copies
    // cornerData[40..47].
    for(int i = 0; i < 8; i++){
    	this.currentCorners[i] = this.cornerData[(this.frameSlots[frame] * 8) + i];
    } // ***endfor
        
    // Negating the x values mirrors the boxes, and the swaps put the smaller x back first, e.g. x
    // pair -3,7 becomes 3,-7 then -7,3.
    if(flipX) {    
      
    	for(int i = 0; i < 8; i+=2){
    		this.currentCorners[i] = (byte) (this.currentCorners[i] * -1);
      } // ***endfor
      
      this.currentCorners = this.swap(this.currentCorners, 0, 2);
      this.currentCorners = this.swap(this.currentCorners, 4, 6);
    } // ***endif
    
    // Same as the x case for the odd indices, so each box still lists the smaller y first.
    if(flipY) {      
    	
    	for(int i = 1;i < 8;i+=2){
    		this.currentCorners[i] = (byte)(this.currentCorners[i] * -1);
      } // ***endfor
      
      this.currentCorners = this.swap(this.currentCorners, 1, 3);
      this.currentCorners = this.swap(this.currentCorners, 5, 7);
      
    } // ***endif
    
  } // ***endmethod


  // --------------------------------------------------  
  private static byte[] swap(byte[] inputArray, int posA, int posB) {
    byte a;
    a = inputArray[posA];
    inputArray[posA] = inputArray[posB];
    inputArray[posB] = a;
    return inputArray;
  } // ***endmethod

  
  // --------------------------------------------------
  public final int getMinX(int activeRotation) {
    // activeRotation 1 selects the first box (indices 0 to 3); any other value selects the second
    // (4 to 7).
    return this.currentCorners[(activeRotation == 1) ? 0 : 4];
  } // ***endmethod


  // --------------------------------------------------
  public final int getWidth(int activeRotation) {
    
    // Width is the gap between the box's two x values, e.g. -7 and 3 give 10.
    return Math.abs(
    		this.currentCorners[(activeRotation == 1) ? 2 : 6] - 
    		this.currentCorners[(activeRotation == 1) ? 0 : 4]
    );
    
  } // ***endmethod


  // --------------------------------------------------
  public final int getMinY(int activeRotation) {
    return this.currentCorners[(activeRotation == 1) ? 1 : 5];
  } // ***endmethod


  // --------------------------------------------------
  public final int getHeight(int activeRotation) {
    return Math.abs(this.currentCorners[(activeRotation == 1) ? 3 : 7] -
                    this.currentCorners[(activeRotation == 1) ? 1 : 5]);
  } // ***endmethod
  
  
  
  
  // --------------------------------------------------
  // Resource Loading

  private void loadResource(final String file) {
    try {

      // Class.getResourceAsStream gives null when the file is absent, so the first read then
      // throws and lands in the catch below.
      InputStream dataInputStream = "a".getClass().getResourceAsStream(file);
      
      // Counts are big-endian 16-bit values; each palette entry takes four bytes.
      int paletteCnt = readShort(dataInputStream);
      int paletteSize = paletteCnt * 4;
      
      this.paletteData = new byte[paletteSize];
      readBytes(dataInputStream, this.paletteData, 0, paletteSize);
      
      int imageCnt = readShort(dataInputStream);
      int i, dataSize;
      this.cornerData = new byte[imageCnt * 8];
      this.frameParts = new byte[imageCnt][];
      
      for(i = 0; i < imageCnt; i++) {

        // Each image record is a skipped byte, a part count, four bytes per part, then its eight
        // corner bytes.
        readByte(dataInputStream); // not used here, so we just read this byte and discard it
        
        dataSize = readByte(dataInputStream) * 4;
        
        int imagePos = i * 8;
        this.frameParts[i] = new byte[dataSize];
        readBytes(dataInputStream, this.frameParts[i], 0, dataSize);
        readBytes(dataInputStream, this.cornerData, imagePos, 8);
        
      } // ***endfor
      
      // Each sequence record is a size byte, a frame count byte, two bytes per frame, a delay
      // byte, then offset shorts.
      int seqCnt = readShort(dataInputStream);
      this.sequenceData = new byte[seqCnt][];
      this.offsets = new short[seqCnt * 4];
      this.frameCounts = new byte[seqCnt];
      this.sequenceDelays = new byte[seqCnt];
      
      for(i = 0; i < seqCnt; i++) {
        // The size counts the bytes after itself, which is why the formula below subtracts the
        // count and delay bytes.
        int recordSize = readByte(dataInputStream);
        int frameCount = readByte(dataInputStream);
        dataSize = frameCount * 2;
        this.frameCounts[i] = (byte) frameCount;
        
        this.sequenceData[i] = new byte[dataSize];
        
        readBytes(dataInputStream, this.sequenceData[i], 0, dataSize);

        this.sequenceDelays[i] = (byte) readByte(dataInputStream);

        // calculate the number of offset shorts for sequence i
        // recordSize: the size of this sequence record, in byte count
        //  -1: discount the frame count byte;
        //  -2 * frameCount: the sequence frames already read;
        //  -1: discount the delay byte
        // /2: create short count from byte count
        int shortCnt = (recordSize - 1 - 2 * frameCount - 1) / 2;
        // For example size 12 with 3 frames gives (12-1-6-1)/2 = 2 shorts; only four slots exist
        // per sequence, so more than four throws and ends loading.
        for(int j = 0; j < shortCnt; j++)
          offsets[i * 4 + j] = (short) readShort(dataInputStream);
            
      } // ***endfor

      dataInputStream.close();
      
    } catch(Exception e) {
      // Any read failure is only printed; fields not yet assigned stay as they were, so the
      // constructor's next lines may fail on them.
      e.printStackTrace();
    } // ***endtry

  } // ***endmethod

  
  // --------------------------------------------------
  private void loadFrames(final int sequence, final int[] array) {
    // array must hold at least frameCounts[sequence] entries.
    for(int i = 0; i < frameCounts[sequence]; i++) {
      array[i] = getFrameValue(sequence, i);
    } // ***endfor
  } // ***endmethod


  // --------------------------------------------------
  private static int readShort(InputStream dataInputStream) throws Exception {
    // At end of stream read gives -1, which masks to 255, so truncated data yields 0xFFFF rather
    // than an error.
    int a = dataInputStream.read() & 0xFF;
    int b = dataInputStream.read() & 0xFF;
    return (a << 8) | b;
  } // ***endmethod


  // --------------------------------------------------
  private static int readBytes(InputStream dataStream, byte[] byteArray, int offset,
                                 int length) {
    try {
      for(int i = 0; i < length; i++) {
        // Past the end each stored byte becomes -1 and the loop keeps going; callers ignore the
        // returned count.
        byteArray[offset + i] = (byte) dataStream.read();
      } // ***endfor
      return length;
    } catch(Exception e) {
      return -1;
    } // ***endtry
  } // ***endmethod


  // --------------------------------------------------
  private static int readByte(InputStream dataInputStream) {
    // -1 on end of stream or error; in loadResource that makes a negative array size, which throws
    // and stops loading.
    try {
      return dataInputStream.read();
    } catch(Exception e) {
      return -1;
    } // ***endtry
  } // ***endmethod


  // --------------------------------------------------
  private int getFrameValue(int sequence, int frame) {
    // Out-of-range positions give -1; loadFrames only asks for positions below
    // frameCounts[sequence].
    if(sequence < 0 || sequence >= frameCounts.length) {
      return -1;
    } // ***endif
    if(frame < 0 || frame >= frameCounts[sequence]) {
      return -1;
    } // ***endif
    // Even bytes hold image indexes; the byte is signed, so values above 127 come out negative.
    return sequenceData[sequence][frame * 2];
  } // ***endmethod


  // --------------------------------------------------
  public final void setPosition(int x, int y) {
    this.posX = x;
    this.posY = y;
  } // ***endmethod


  // --------------------------------------------------
  public final void translate(int x, int y) {
    this.posX += x;
    this.posY += y;
  } // ***endmethod


  // --------------------------------------------------
  public final void move(){
    this.posX += this.speedX;
    this.posY += this.speedY;
  } // ***endmethod


  // --------------------------------------------------
  public final void toggleFlip(int lrOrUd) {
  	// 1 flips horizontally and keeps flipBits in step, 2 flips vertically, any other value changes
  	// nothing.
  	switch(lrOrUd){
  		case 1:
        this.flipX ^= true;
        this.flipBits = !this.flipX ? (byte) 0 : (byte) 1;
  			break;
      case 2:
        this.flipY ^= true;        
        break;
  	
  	} // ***endswitch
  	
  } // ***endmethod


  // --------------------------------------------------
  public final void paint(Graphics g, int lightFactor) {
  	
    if(!this.visible)
      return;
    
    // lightFactor picks both the image and the FRAME_CLIPS table, so the two must be indexed
    // alike.
    byte[] curFrame = this.frameParts[this.frameSlots[this.frame]];
    this.image = Game.images[lightFactor];
    
    final int IMAGE_W = image.getWidth();
    final int IMAGE_H = image.getHeight();
    
    for(int i = 0; i < curFrame.length; i += 4) {
    	
    	// get the setting index of the sprite and the rotation of the sprite
    	final int spriteNo = (curFrame[i] & 0xFF) * 4;
      int rotation = curFrame[i + 1] & 0xFF;
      
      // get the source region of the part in the image
    	int clipX = SpriteConfig.FRAME_CLIPS[lightFactor][0][spriteNo];
    	int clipY = SpriteConfig.FRAME_CLIPS[lightFactor][0][spriteNo + 1];
      int clipWidth = SpriteConfig.FRAME_CLIPS[lightFactor][0][spriteNo + 2];
      int clipHeight = SpriteConfig.FRAME_CLIPS[lightFactor][0][spriteNo + 3];
      
      // if rect with sprite outside tile image if so modify
      if(clipX + clipWidth > IMAGE_W)
   	    clipWidth = IMAGE_W - clipX;
      if(clipY + clipHeight > IMAGE_H)
        clipHeight = IMAGE_H - clipY;
      // Parts clipped to nothing by the image edges are skipped.
      if(clipWidth <= 0 || clipHeight <= 0)
        continue;
            
      // calculate the draw offset (relative to current level, not screen clip area)
      int drawX = this.posX;
      int drawY = this.posY;

      // apply draw offset modifiers depending on the rotation bitmask of the drawn item
      // (bit 1: horizontal flip, bit 2: vertical flip, bit 4: rotated)
      if(this.flipX) {
        // A mirrored sprite places the part on the other side of posX and toggles the part's own
        // horizontal bit, so the two flips cancel or combine.
        drawX -= curFrame[i + 2];
        rotation ^= 1;
      } else {
        drawX += curFrame[i + 2];
      } // ***endif
      
      if(this.flipY) {
        drawY -= curFrame[i + 3];
        rotation ^= 2;
      } else {
        drawY += curFrame[i + 3];
      } // ***endif
      
      // a rotated part swaps its width and height on screen
      int regionWidth, regionHeight;
      
      // Bit 4 swaps the on-screen size: a 10 by 4 clip drawn rotated covers 4 wide by 10 tall, and
      // without bit 1 drawX moves left by 4.
      if((rotation & 4) != 0) {
        if((rotation & 1) == 0)
          drawX -= clipHeight;
        if((rotation & 2) != 0)
          drawY -= clipWidth;
        regionWidth = clipHeight;
        regionHeight = clipWidth;
      } else {
        if((rotation & 1) != 0)
          drawX -= clipWidth;
        if((rotation & 2) != 0)
          drawY -= clipHeight;
        regionWidth = clipWidth;
        regionHeight = clipHeight;
      } // ***endif
      
      int srcX;
      int transform;
      int srcY;
      
      // Rotations 1 to 3 use MIDP transforms on the clip as is; 4 to 7 use no transform and
      // compute the source by swapping clip x and y and measuring from the far image edge, e.g.
      // case 4 with height 64, clipY 10, clipHeight 4 gives srcX 50.
      switch(rotation) {
        case 1:
          transform = javax.microedition.lcdui.game.Sprite.TRANS_MIRROR;
          srcX = clipX;
          srcY = clipY;
          break;
        case 2:
          transform = javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180;
          srcX = clipX;
          srcY = clipY;
          break;
        case 3:
          transform = javax.microedition.lcdui.game.Sprite.TRANS_ROT180;
          srcX = clipX;
          srcY = clipY;
          break;
        case 4:
          transform = 0;
          srcX = IMAGE_H - clipY - clipHeight;
          srcY = clipX;
          break;
        case 5:
          transform = 0;
          srcX = clipY;
          srcY = clipX;
          break;
        case 6:
          transform = 0;
          srcX = IMAGE_H - clipY - clipHeight;
          srcY = IMAGE_W - clipX - clipWidth;
          break;
        case 7:
          transform = 0;
          srcX = clipY;
          srcY = IMAGE_W - clipX - clipWidth;
          break;
        default:
          transform = 0;
          srcX = clipX;
          srcY = clipY;
      } // ***endswitch

      // only draw parts that overlap the visible camera area
      if(drawX + regionWidth > TileMap.cameraX  && 
    		  drawX < TileMap.cameraX + Game.screenWidth  && 
          drawY + regionHeight > TileMap.cameraY  && 
          drawY < TileMap.cameraY + Game.screenHeight) {
        
        // Level coordinates become screen coordinates by subtracting the camera position.
        g.drawRegion(this.image, srcX, srcY, regionWidth, regionHeight, transform, drawX - TileMap.cameraX, drawY - TileMap.cameraY, Graphics.TOP | Graphics.LEFT);
        
      } // ***endif
      
    } // ***endfor


  } // ***endmethod

  
	// ---------------------------------------------------------------------------------------------
  private boolean timerExpired(int delay) {
    // Counts only while animPaused is 0 and returns true once per delay+1 calls, e.g. delay 2
    // fires on every third call.
    if(this.animPaused == 0) {
      tickCount++;
      if(tickCount > delay) {
        tickCount = 0;
        return true;
      } // ***endif
    } // ***endif
    return false;
  } // ***endmethod


	// ---------------------------------------------------------------------------------------------
  public final void setSequence(int sequence, int startingFrame) {
    // startingFrame is not checked against the new sequence's frame count.
    this.frameSlots = new int[frameCounts[sequence]];
    loadFrames(sequence, this.frameSlots);
    this.sequence = sequence;
    this.activeSequence = sequence;
    this.frame = startingFrame;
  } // ***endmethod


  // --------------------------------------------------
  public final boolean stepFrame() {
    boolean lastFrame = false;

    if(this.active) {
      // Holds on the last frame and returns true at each later timer expiry.
      if(this.timerExpired(getDelay(this.activeSequence, frame))) {
        if(frame >= (frameSlots.length - 1)){
          frame = frameSlots.length - 1;
          lastFrame = true;
        } else {
          frame++;
        } // ***endif
      } // ***endif
    } // ***endif

    return lastFrame;
  } // ***endmethod


  // --------------------------------------------------
  public final void cycleFrame() {
  	
    if(this.active) {
      // Past the last frame it wraps to 0, so the sequence loops.
      if(this.timerExpired(getDelay(this.activeSequence, frame))) {
        frame++;
        if(frame >= frameSlots.length)
          frame = 0;
      } // ***endif
    } // ***endif
    
  } // ***endmethod


  // --------------------------------------------------
  private int getDelay(int sequence, int frame) {
    // Odd bytes hold delays; a signed value above 127 reads negative and fires on every tick.
    return sequenceData[sequence][(frame << 1) + 1];
  } // ***endmethod


  // --------------------------------------------------
  // inserts (length > 0) or removes (length < 0) slots at index
  public static final Sprite[] insertAt(Sprite[] sprites, int index, int length) {
    // Positive length opens null slots at index; negative removes -length items there, e.g. five
    // items, index 1, length -2 keep items 0, 3 and 4.
    int oldLength = sprites.length;

    Sprite[] newArray = new Sprite[oldLength + length];
    
    // copy all elements up to but not including the index pos
    System.arraycopy(sprites, 0, newArray, 0, index);
    
    if(length > 0) {
      System.arraycopy(sprites, index, newArray, index + length, oldLength - index);
    } else {
      System.arraycopy(sprites, index - length, newArray, index, (oldLength + length) - index);
    } // ***endif

    return newArray;
    
  } // ***endmethod

  
	// ---------------------------------------------------------------------------------------------
  public static final Sprite create(int npcType, int px, int py, byte npcKind) {
    // The only way to reach the loading constructor.
    return new Sprite(npcType, px, py, npcKind);
  } // ***endmethod


} // ***endclass
