import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws through the current Graphics and adds the device offset to every coordinate. The point
 * buffers grow on demand and are reused between calls. The static tables are shared by all
 * instances.
 */
public class ShapeRenderer {
	// rotated and offset point coordinates
	private int[] xs, ys;
	private Graphics gx;
	private int deviceOffsetX,deviceOffsetY;
	
	private static int activeSpans[],edgeStartY[],edgeEndY[],edgeStartX[],edgeStepX[],scanYs[];
	static private int curveData[];
	
	public void setGraphics(Graphics g){ gx = g; }

  public void setContext(Actor cur) { setGraphics(cur.getGraphics()); }

  /**
   * Returns without drawing when the actor's box lies fully outside the current clip. Otherwise
   * the clip is narrowed to that box for the draw and then restored.
   */
  public void drawFrame(Actor cur, int dx, int dy, int width, int height){
    Image img = cur.getImage();
    int drawDestX = dx + getOffsetX();
    int drawDestY = dy + getOffsetY();
    boolean useClip = cur.hasClip();
    int cx=0, cy=0, cw=0, ch=0;
    if( useClip ) {
      cx = gx.getClipX(); cy = gx.getClipY(); cw = gx.getClipWidth(); ch = gx.getClipHeight();
      int newWidth = cur.getWidth();
      int newHeight = cur.getHeight();
      if( drawDestX + newWidth <= cx ||
        drawDestY + newHeight <= cy ||
        drawDestX >= cx+cw ||
        drawDestY >= cy+ch
        )
        return;
      gx.clipRect(drawDestX, drawDestY, newWidth, newHeight);
    }
    if( useClip ) { 
      // The anchor shift comes after clipping, so the clip window stays at the destination while
      // the image moves. 20 is TOP|LEFT.
      drawDestX -= cur.getAnchorX();
      drawDestY -= cur.getAnchorY();
    }
  	gx.drawImage(img, drawDestX, drawDestY, 20);
  	if( useClip )
      gx.setClip(cx,cy,cw,ch);
  }
	
	public void setOffset(int x,int y){ deviceOffsetX=x; deviceOffsetY=y; }
	public int getOffsetX(){ return deviceOffsetX; }
	public int getOffsetY(){ return deviceOffsetY; }

  public void fillRect(int x,int y,int w,int h){
    int drawDestX = x + getOffsetX();
    int drawDestY = y + getOffsetY();
    gx.fillRect(drawDestX, drawDestY, w, h);
  }
  
  public void drawRect(int x,int y,int w,int h){
    int drawDestX = x + getOffsetX();
    int drawDestY = y + getOffsetY();
    gx.drawRect(drawDestX, drawDestY, w, h);
  }

	/**
	 * Both colours set the one Graphics colour, so whichever is set last wins.
	 */
	public void setFillColor(int c) { gx.setColor(c); }
	public void setStrokeColor(int c) { gx.setColor(c); }

	public int getClipX() { return gx.getClipX(); }
	public int getClipY() { return gx.getClipY(); }
	public int getClipWidth() { return gx.getClipWidth(); }
	public int getClipHeight() { return gx.getClipHeight(); }
	
	// does polygon scanline rendering
	// points must have 2 elements (x,y)
	public void fillPolygon(int points[], int offset, int pointNo){
		// apply offset
		int drawDestX = getOffsetX();
		int drawDestY = getOffsetY();
		
		// rotate the points
		if( xs == null || xs.length < pointNo ) {
			xs = new int[pointNo];
			ys = new int[pointNo];
		}
		// switch to sine lookup, and integer math is convenient for speed
		int degrees = 0;
		// With degrees fixed at 0, sine is 0 and cosine is 0x8000, so the >>15 leaves every point
		// unrotated.
		int sine = SineTable.sin(degrees);
		// cosine is the sine a quarter turn ahead
		int cosine = SineTable.sin(degrees + 0x4000);
		for(int i=0,p=offset;i<pointNo;i++) {
			// The shifts sign-extend the low 22 bits of each value.
			int x = points[p++] << 10 >> 10;
			int y = points[p++] << 10 >> 10;
			xs[i] = ((x * cosine - y * sine) >> 15) + drawDestX;
			ys[i] = ((y * cosine + x * sine) >> 15) + drawDestY;
		}
		
		int scanLineNo = 0;
		{
			// do prologue of polygon rendering algorithm
			
			// initialises edge tables, based on pointNo
			if(activeSpans==null || pointNo>activeSpans.length){
				activeSpans = new int[pointNo];
				edgeStartY = new int[pointNo];
				edgeEndY = new int[pointNo];
				edgeStartX = new int[pointNo];
				edgeStepX = new int[pointNo];
				scanYs = new int[pointNo];
			}
			for(int i=0;i<pointNo;i++){
				// X values are 16.16 fixed point from here on.
				edgeStartX[i] = xs[i]<<16;
				edgeStartY[i] = ys[i];
			}
	
			for(int i=0;i<pointNo;i++){
				// edge = line from one point to another (wraps)
				int nextPoint = i+1; if(nextPoint==pointNo) nextPoint=0;
	
				edgeEndY[i] = edgeStartY[nextPoint];
				// Until the step is computed, this holds the end x of the edge.
				edgeStepX[i] = edgeStartX[nextPoint];
			}
	
			// Calculate edge tables for a polygon scan time
			
			for(int i=0;i<pointNo;i++){
				int y0, dy;
				// Horizontal edges keep their end x in edgeStepX, but they never become active
				// because their start and end rows are equal.
				if((dy=edgeEndY[i]-edgeStartY[i])!=0){
					// if the start point is below the end point then
					// reverse the edge
					if(dy<0){
						y0=edgeStartY[i];
						edgeStartY[i]=edgeEndY[i];
						edgeEndY[i]=y0;
						y0 = edgeStartX[i];
						edgeStartX[i]=edgeStepX[i];
						edgeStepX[i]=y0;
						dy=0-dy;
					}
					// x positions carry 16 bits of fraction; turn the end x
					// into the x step per scanline
					edgeStepX[i] -= edgeStartX[i];
					// Example: x from 2 to 7 over 5 rows gives a step of 0x10000 per row.
					edgeStepX[i] /= dy;
				}
				
	
				// add both end rows of the edge to the scan point list,
				// unless an earlier edge already added them
				int scanPoint, scanPoint2, alreadyExisting, alreadyExisting2;
				int j;
				scanPoint = edgeStartY[i];
				alreadyExisting = 0;
				for(j=scanLineNo; --j>=0;){
					if(scanYs[j]==scanPoint){
						alreadyExisting = 1;
						break;
					}
				}
				scanPoint2 = edgeEndY[i];
				alreadyExisting2 = 0;
				for(j=scanLineNo; --j>=0;){
					if(scanYs[j]==scanPoint2){
						alreadyExisting2 = 1;
						break;
					}
				}
				
				if(alreadyExisting==0){scanYs[scanLineNo++] = scanPoint;}
				if(alreadyExisting2==0){scanYs[scanLineNo++] = scanPoint2;}
			}
	
			// sort scan points in scanYs
			for(int i=0;i<scanLineNo;i++){
				for(int j=i+1;j<scanLineNo;j++){
					if(scanYs[i]>scanYs[j]){
						// swap elements i & j
						int iVal = scanYs[i];
						scanYs[i] = scanYs[j];
						scanYs[j] = iVal;
					}
				}
			}
		}
		
		// Do scan-loop, one band between two scan points at a time
		{
			int activeSegmentCount;
			int nextY;
			int prevX;
			int currentY = scanYs[0];
			int scanIdx = 1;
			do{
				// collect the edges crossing the current scanline
				activeSegmentCount = 0;
				for(int k=pointNo;--k>=0;){
					// An edge covers its start row but not its end row, so a vertex shared by two
					// edges is counted once.
					if(edgeStartY[k] <= currentY && edgeEndY[k] > currentY)
						activeSpans[activeSegmentCount++] = k;
				}
				// sort the active edges from left to right by X, then by slope
				for(int j=0;j<activeSegmentCount;j++){
					for(int k=j+1;k<activeSegmentCount;k++){
						int val = activeSpans[j];
						int int_x1 = edgeStartX[val];
						int val2 = activeSpans[k];
						int int_x2 = edgeStartX[val2];
						// Ties in x are broken by slope, so edges leaving a shared vertex keep
						// their left-to-right order for the whole band.
						if(int_x1 > int_x2 || int_x1 == int_x2 && edgeStepX[val] > edgeStepX[val2]){
							// Swap places
							activeSpans[k] = val;
							activeSpans[j] = val2;
						}
					}
				}
				nextY = scanYs[scanIdx++];
				// the last band also covers its bottom scanline
				if( scanIdx==scanLineNo )
					nextY++;
				for(;currentY<nextY;currentY++){
					prevX = Integer.MIN_VALUE;
					// fill between each pair of active edges
					for(int i=0;i<activeSegmentCount;){
						int leftEdge = activeSpans[i++];
						int int_x1 = edgeStartX[leftEdge];
						int rightEdge = activeSpans[i++];
						int int_x2 = edgeStartX[rightEdge];
						// Rounds to the nearest pixel: 0x38000 gives 3 plus 1, so 4. The +1 on end
						// makes the right edge inclusive.
						int start = (int_x1 >> 16) + ((int_x1 & 0xFFFF) >> 15);
						int end = (int_x2 >> 16) + ((int_x2 & 0xFFFF) >> 15) + 1;
						// ensures no overlap with earlier pixel
						if( start < prevX )
							start = prevX;
						prevX = end;

						gx.fillRect(start,currentY,end-start,1);
						edgeStartX[leftEdge] += edgeStepX[leftEdge]; // Step to next position of this edge
						edgeStartX[rightEdge] += edgeStepX[rightEdge];
					}
				}
			}while( scanIdx < scanLineNo );
		}
	}
	
	public void drawCurve(int points[],int offset,int pointNo)
	{
		// The first pass counts output points and the second writes them, so both passes must
		// produce the same pointN.
		int pointN = 0;
		int X,Y,X2,Y2,X3,Y3,X4,Y4,dist1,dist2,dist3;

		int i=0,last = 0;
		// first pass counts the points, second pass generates them
		for(i=0;i<2;i++)
		{
			if(i==1){
				if(curveData==null|| curveData.length < pointN<<1)
					curveData = new int[pointN<<1];
			}
			// Each point record is six ints starting at index 3: anchor x,y, then the incoming
			// control, then the outgoing control. The last segment wraps to the first record.
			for(int s=0,end=pointNo,p=3,p2=0;s<end;s++)
			{
				X = points[p]; Y = points[p+1];
				X2 = points[p+4]; Y2 = points[p+5];
				p += 6;
				p2 = p;
				if(s==end-1)
					p2 = 3;

				X3 = points[p2+2]; Y3 = points[p2+3];
				X4 = points[p2+0]; Y4 = points[p2+1];
				// A segment whose controls sit on its anchors is a straight line and adds only its
				// start point.
				if(X==X2 && Y==Y2 && X3==X4 && Y3==Y4){
					if(i==0)pointN++;
					else{
						// Values are cut to 16 bits.
						curveData[last++]=(short)X;
						curveData[last++]=(short)Y;
					}
				}else{
					dist1 = approxDistance(X-X2,Y-Y2);
					dist2 = approxDistance(X2-X3,Y2-Y3);
					dist3 = approxDistance(X3-X4,Y3-Y4);
					int xx=	0;
					// Takes about one sample per 8 units of control polygon length, with at least
					// one. t stays below 0x8000, so each segment's end point comes from the next
					// segment.
					int step = dist1+dist2+dist3;
					if(step > 8){
						xx = step/8;
					}else
						xx = 1;
					if(i==0)
						pointN+=xx;
					else{
						step = 0x8000/xx;
						int t = 0;
						for(int a=0;a<xx;a++){
							curveData[last++] = (short)bezierPoint(X,X2,X3,X4,t);
							curveData[last++] = (short)bezierPoint(Y,Y2,Y3,Y4,t);
							t += step;
						}
					}
				}
			}
		}
		fillPolygon(curveData,0,pointN);
	}
	
	/**
	 * Approximates the length as max plus about 0.414 times min. For 3,4 this gives 4 + (318>>8) =
	 * 5.
	 */
	private static int approxDistance(int dx, int dy){
		int min,max;
		if(dy<0)dy=-dy;
		if(dx<0)dx=-dx;

		if(dx>dy){
			min = dy;
			max = dx;
		}else{
			min = dx;
			max = dy;
		}
		return max + (min*0x6A >> 8);
	}

	// cubic bezier at t, with t in 1.15 fixed point
	private static int bezierPoint(int p0, int p1, int p2, int p3, int t){
		int u = 0x8000 - t;
		int uu = u*u >> 15;
		int tt = t*t >> 15;
		// The four weights add up to about 0x8000, and at t=0 the result is exactly p0.
		// Coordinates must stay well under 65536 in magnitude, or the products overflow.
		return (uu*u >> 15)*p0 + (t*3*uu >> 15)*p1 + (tt*3*u >> 15)*p2 + (tt*t >> 15)*p3 >> 15;
	}
}
