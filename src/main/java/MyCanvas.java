/*
 * Runs an interactive editor view for one level's polyline. Key presses pan the view, change the
 * zoom, switch the level and the edit mode, and move, insert or delete vertices. paint draws the
 * level and picks the vertex under the screen-centre cross as the selection. The two sides share
 * state: paint writes vSel, which the next key handler uses as the edited vertex, and the keys
 * change cX, cY, Zoom and Mode, which paint reads. Every access goes through the current league
 * and level indices held by mRemix, and paint ends by requesting another repaint.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

class MyCanvas extends Canvas 
{
    /**
     * Screen position of the world origin; adding it to a scaled coordinate gives the pixel
     * position, so starting at 0 puts the origin at the top-left corner.
     */
    int cX=0, cY=0;
    /**
     * Read once at construction; paint reads the size again on every call, so these only hold the
     * initial size until the first paint.
     */
    int w=getWidth(),h=getHeight();
    /**
     * Scale in percent; the keys keep it between 10 and 100 in steps of 10 when it starts at 100.
     */
    int Zoom=100;
    /**
     * Base move size; scaled by Zoom it gives ss, which is used both for panning and for editing
     * coordinates.
     */
    int Step=5;
                
    /**
     * Edit targets cycled by the pound key: vertices, the start position (x0, y0), or the end
     * limit (EndX).
     */
    static final int MODE_VERTEX   = 0;
    static final int MODE_BEGINPOS = 1;
    static final int MODE_ENDPOS   = 2;        
    
    int Mode = 0;
    int vHl = -1;
    /**
     * Index of the vertex under the cross, found by the last paint, or -1 for none; the key
     * handlers edit only this vertex.
     */
    int vSel = -1;
    
    /**
     * Must be set before any paint or key event, since both dereference it to reach the current
     * level.
     */
    Remix mRemix;
    
    /**
     * All edits apply to the level chosen by mRemix.iCurLeague and mRemix.iCurLvl, and to the
     * vertex paint selected last.
     */
    protected void keyPressed(int keyCode)
    { 
        // Integer division truncates: at Zoom 100, ss = 500/100 = 5; at Zoom 20, ss = 1; at Zoom
        // 10, ss = 50/100 = 0, so moves do nothing at that zoom.
        int ss = (Zoom*Step/100);
        byte scale = 1;
        
        // Vertex mode pans twice as far per press as the other modes.
        if ( Mode == MODE_VERTEX ) scale=2;
                
        switch( getGameAction(keyCode) )
        {
            // Raising cX shifts the drawing right, so LEFT moves the view toward smaller x;
            // likewise UP raises cY and moves the view toward larger y.
            case Canvas.LEFT : cX+=ss*scale; break;
            case Canvas.RIGHT: cX-=ss*scale; break;
            case Canvas.UP   : cY+=ss*scale; break;
            case Canvas.DOWN : cY-=ss*scale; break;
        }
        
        switch( keyCode )
        {
            // Level index is clamped to 0..nLvl-1 of the current league, so pressing past either
            // end stays on the first or last level.
            case KEY_NUM1: mRemix.iCurLvl--; if ( mRemix.iCurLvl<0 ) mRemix.iCurLvl = 0; break;
            case KEY_NUM3: mRemix.iCurLvl++; if ( mRemix.iCurLvl>=mRemix.pLeague[mRemix.iCurLeague].nLvl ) mRemix.iCurLvl = mRemix.pLeague[mRemix.iCurLeague].nLvl-1; break;
            
            // Zoom 100 plus 10 clamps back to 100; Zoom 10 minus 10 gives 0, which is reset to 10,
            // so the zoom never reaches zero.
            case KEY_NUM7: Zoom+=10; if ( Zoom>100 ) Zoom=100; break;
            case KEY_STAR: Zoom-=10; if ( Zoom<=0 ) Zoom=10; break;        
            
            // Cycles 0, 1, 2, then back to 0.
            case KEY_POUND: Mode++; if ( Mode > MODE_ENDPOS ) Mode = MODE_VERTEX;
                            break;
        }
        
        switch( keyCode )
        {
            // World y grows upward on screen. At Zoom 100, the point moves up by 5 and cY moves
            // down by 5, so the two changes cancel and the vertex stays under the cross, and paint
            // keeps it selected.
            case KEY_NUM2:  if ( Mode == MODE_VERTEX && vSel >= 0 )
                            {
                                cY += ss;
                                mRemix.pLeague[mRemix.iCurLeague].pLevels[mRemix.iCurLvl].pPoints[vSel].y += ss;
                            }
                            else if ( Mode == MODE_BEGINPOS )
                            {
                                mRemix.pLeague[mRemix.iCurLeague].pLevels[mRemix.iCurLvl].y0 += ss;
                            }
                            break;
            case KEY_NUM8:  if ( Mode == MODE_VERTEX && vSel >= 0 )
                            {
                                cY -= ss;
                                mRemix.pLeague[mRemix.iCurLeague].pLevels[mRemix.iCurLvl].pPoints[vSel].y -= ss;
                            }
                            else if ( Mode == MODE_BEGINPOS )
                            {
                                mRemix.pLeague[mRemix.iCurLeague].pLevels[mRemix.iCurLvl].y0 -= ss;
                            }
                            break;
            // Same pairing on x: the point moves left while cX moves right. In end mode only x
            // matters, so keys 2 and 8 do nothing there.
            case KEY_NUM4:  if ( Mode == MODE_VERTEX && vSel >= 0 )
                            {
                                cX += ss;
                                mRemix.pLeague[mRemix.iCurLeague].pLevels[mRemix.iCurLvl].pPoints[vSel].x -= ss;
                            }
                            else if ( Mode == MODE_BEGINPOS )
                            {
                                mRemix.pLeague[mRemix.iCurLeague].pLevels[mRemix.iCurLvl].x0 -= ss;
                            }
                            else if ( Mode == MODE_ENDPOS )
                            {
                                mRemix.pLeague[mRemix.iCurLeague].pLevels[mRemix.iCurLvl].EndX -= ss;
                            }
                            break;
            case KEY_NUM6:  if ( Mode == MODE_VERTEX && vSel >= 0 )
                            {
                                cX -= ss;
                                mRemix.pLeague[mRemix.iCurLeague].pLevels[mRemix.iCurLvl].pPoints[vSel].x += ss;
                            }
                            else if ( Mode == MODE_BEGINPOS )
                            {
                                mRemix.pLeague[mRemix.iCurLeague].pLevels[mRemix.iCurLvl].x0 += ss;
                            }
                            else if ( Mode == MODE_ENDPOS )
                            {
                                mRemix.pLeague[mRemix.iCurLeague].pLevels[mRemix.iCurLvl].EndX += ss;
                            }
                            break;
            // Inserts a midpoint after the selected vertex. It needs a following vertex, so the
            // last vertex is excluded, and so is the first, since vSel must be greater than 0.
            case KEY_NUM5:  if ( vSel > 0 && vSel < mRemix.pLeague[mRemix.iCurLeague].pLevels[mRemix.iCurLvl].nPoints-1 )
                            {
                                POINT2 pTempLevel[] = new POINT2[mRemix.pLeague[mRemix.iCurLeague].pLevels[mRemix.iCurLvl].nPoints + 1];
                                int i;
                                // Copies references, not coordinates, so the new array shares
                                // POINT2 objects with the old one.
                                for (i=0; i<=vSel; i++)
                                {
                                    pTempLevel[i] = mRemix.pLeague[mRemix.iCurLeague].pLevels[mRemix.iCurLvl].pPoints[i];
                                }

                                // Midpoint with truncating integer division. For example, with 4
                                // points A B C D and vSel 1, the result is A B M C D, and M of
                                // (3,7) and (6,10) is (4,8).
                                pTempLevel[vSel+1] = new POINT2();
                                pTempLevel[vSel+1].x = ( mRemix.pLeague[mRemix.iCurLeague].pLevels[mRemix.iCurLvl].pPoints[vSel].x + mRemix.pLeague[mRemix.iCurLeague].pLevels[mRemix.iCurLvl].pPoints[vSel+1].x ) / 2;
                                pTempLevel[vSel+1].y = ( mRemix.pLeague[mRemix.iCurLeague].pLevels[mRemix.iCurLvl].pPoints[vSel].y + mRemix.pLeague[mRemix.iCurLeague].pLevels[mRemix.iCurLvl].pPoints[vSel+1].y ) / 2;
                                            
                                // Old entries from vSel+1 on move up one slot, behind the new
                                // point.
                                for (i=vSel+2; i<mRemix.pLeague[mRemix.iCurLeague].pLevels[mRemix.iCurLvl].nPoints+1; i++)
                                {
                                    pTempLevel[i] = mRemix.pLeague[mRemix.iCurLeague].pLevels[mRemix.iCurLvl].pPoints[i-1];
                                }

                                mRemix.pLeague[mRemix.iCurLeague].pLevels[mRemix.iCurLvl].pPoints = null;
                                mRemix.pLeague[mRemix.iCurLeague].pLevels[mRemix.iCurLvl].pPoints = pTempLevel;  
                                // The count is kept in step with the new array length; paint
                                // relies on nPoints to bound its indexing.
                                mRemix.pLeague[mRemix.iCurLeague].pLevels[mRemix.iCurLvl].nPoints++;
                            }
                            break;
            // Deletes the selected vertex; index 0 can never be removed, because vSel must be
            // greater than 0.
            case KEY_NUM0:  if ( vSel > 0 && vSel < mRemix.pLeague[mRemix.iCurLeague].pLevels[mRemix.iCurLvl].nPoints )
                            {
                                POINT2 pTempLevel[] = new POINT2[mRemix.pLeague[mRemix.iCurLeague].pLevels[mRemix.iCurLvl].nPoints - 1];
                                int i;
                                for (i=0; i<vSel; i++)
                                {
                                    pTempLevel[i] = mRemix.pLeague[mRemix.iCurLeague].pLevels[mRemix.iCurLvl].pPoints[i];
                                }

                                // Entries after the removed one move down one slot, so 4 points A
                                // B C D with vSel 2 become A B D.
                                for (i=vSel+1; i<mRemix.pLeague[mRemix.iCurLeague].pLevels[mRemix.iCurLvl].nPoints; i++)
                                    pTempLevel[i-1] = mRemix.pLeague[mRemix.iCurLeague].pLevels[mRemix.iCurLvl].pPoints[i];

                                mRemix.pLeague[mRemix.iCurLeague].pLevels[mRemix.iCurLvl].pPoints = null;
                                mRemix.pLeague[mRemix.iCurLeague].pLevels[mRemix.iCurLvl].pPoints = pTempLevel;  
                                mRemix.pLeague[mRemix.iCurLeague].pLevels[mRemix.iCurLvl].nPoints--;
                            } 
                            break;
        }
    }
    
    /**
     * Held keys repeat only panning, zooming and the coordinate nudges; changing the level or mode
     * and inserting or deleting a vertex happen once per press in keyPressed.
     */
    protected void keyRepeated(int keyCode)
    { 
        int ss = (Zoom*Step/100);
        byte scale = 1;
        
        if ( Mode == MODE_VERTEX ) scale=2;
                
        switch( getGameAction(keyCode) )
        {
            case Canvas.LEFT : cX+=ss*scale; break;
            case Canvas.RIGHT: cX-=ss*scale; break;
            case Canvas.UP   : cY+=ss*scale; break;
            case Canvas.DOWN : cY-=ss*scale; break;
        }
        
        switch( keyCode )
        {                
            case KEY_NUM7: Zoom+=10; if ( Zoom>100 ) Zoom=100; break;
            case KEY_STAR: Zoom-=10; if ( Zoom<=0 ) Zoom=10; break;        
        }
        
        switch( keyCode )
        {
            case KEY_NUM2:  if ( Mode == MODE_VERTEX && vSel >= 0 )
                            {
                                cY += ss;
                                mRemix.pLeague[mRemix.iCurLeague].pLevels[mRemix.iCurLvl].pPoints[vSel].y += ss;
                            }
                            else if ( Mode == MODE_BEGINPOS )
                            {
                                mRemix.pLeague[mRemix.iCurLeague].pLevels[mRemix.iCurLvl].y0 += ss;
                            }
                            break;
            case KEY_NUM8:  if ( Mode == MODE_VERTEX && vSel >= 0 )
                            {
                                cY -= ss;
                                mRemix.pLeague[mRemix.iCurLeague].pLevels[mRemix.iCurLvl].pPoints[vSel].y -= ss;
                            }
                            else if ( Mode == MODE_BEGINPOS )
                            {
                                mRemix.pLeague[mRemix.iCurLeague].pLevels[mRemix.iCurLvl].y0 -= ss;
                            }
                            break;
            case KEY_NUM4:  if ( Mode == MODE_VERTEX && vSel >= 0 )
                            {
                                cX += ss;
                                mRemix.pLeague[mRemix.iCurLeague].pLevels[mRemix.iCurLvl].pPoints[vSel].x -= ss;
                            }
                            else if ( Mode == MODE_BEGINPOS )
                            {
                                mRemix.pLeague[mRemix.iCurLeague].pLevels[mRemix.iCurLvl].x0 -= ss;
                            }
                            else if ( Mode == MODE_ENDPOS )
                            {
                                mRemix.pLeague[mRemix.iCurLeague].pLevels[mRemix.iCurLvl].EndX -= ss;
                            }
                            break;
            case KEY_NUM6:  if ( Mode == MODE_VERTEX && vSel >= 0 )
                            {
                                cX -= ss;
                                mRemix.pLeague[mRemix.iCurLeague].pLevels[mRemix.iCurLvl].pPoints[vSel].x += ss;
                            }
                            else if ( Mode == MODE_BEGINPOS )
                            {
                                mRemix.pLeague[mRemix.iCurLeague].pLevels[mRemix.iCurLvl].x0 += ss;
                            }
                            else if ( Mode == MODE_ENDPOS )
                            {
                                mRemix.pLeague[mRemix.iCurLeague].pLevels[mRemix.iCurLvl].EndX += ss;
                            }
                            break;
        }
    }    
    
    public void paint(Graphics g)
    { 
        // Draws nothing while the flag is set, and then also skips the repaint request at the end.
        if ( mRemix.bLoading ) return;
        boolean bSelected = false; 
                
        g.setClip( 0,0, getWidth(),getHeight() );
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, getWidth(), getHeight());
        // Refreshed here so the centre cross and the hit test follow the current canvas size.
        w=getWidth();h=getHeight();
        
        // Draw...
        g.setColor(50, 200, 50);
                   
        int i=0;
        // Draws segment i to i+1 for every point but the last, whose box is handled after the
        // loop.
        for (i=0; i < mRemix.pLeague[mRemix.iCurLeague].pLevels[mRemix.iCurLvl].nPoints-1; i++)
        {
            // World to screen: sx = cX + Zoom*x/100 and sy = cY - Zoom*y/100, with y flipped so it
            // grows upward. For example, Zoom 50, point (40,20), cX 10 and cY 100 give (30,90).
            int ax = Zoom * mRemix.pLeague[mRemix.iCurLeague].pLevels[mRemix.iCurLvl].pPoints[i].x / 100;
            int ay = -Zoom * mRemix.pLeague[mRemix.iCurLeague].pLevels[mRemix.iCurLvl].pPoints[i].y / 100;
            g.drawLine(cX+ax, cY+ay, 
                       cX+Zoom*mRemix.pLeague[mRemix.iCurLeague].pLevels[mRemix.iCurLvl].pPoints[i+1].x/100, cY-Zoom*mRemix.pLeague[mRemix.iCurLeague].pLevels[mRemix.iCurLvl].pPoints[i+1].y/100);

            // The vertex counts as selected when the screen centre lies within 5 pixels of it on
            // both axes; if several match, the last one in order wins.
            if ( w/2 <= cX+ax+5 &&  w/2 >= cX+ax-5 &&
                 h/2 >= cY+ay-5 &&  h/2 <= cY+ay+5 )
            {
                vSel=i;
                g.setColor(  0, 0,255);
                bSelected = true;
            }

            // The box is blue only for a matched vertex, and the colour is reset to green for the
            // next one.
            g.drawRect(cX+ax-5, cY+ay-5, 10, 10);  
            g.setColor(50, 200, 50);
        }     
        
        // Indexes nPoints-1, so the level needs at least one point.
        i=mRemix.pLeague[mRemix.iCurLeague].pLevels[mRemix.iCurLvl].nPoints-1;
        int ax = Zoom * mRemix.pLeague[mRemix.iCurLeague].pLevels[mRemix.iCurLvl].pPoints[i].x/100;
        int ay = -Zoom * mRemix.pLeague[mRemix.iCurLeague].pLevels[mRemix.iCurLvl].pPoints[i].y/100;
        
        if ( w/2 <= cX+ax+5 &&  w/2 >= cX+ax-5 &&
             h/2 >= cY+ay-5 &&  h/2 <= cY+ay+5 )
        {
            vSel=i;
            
            g.setColor(  0, 0,255);
            bSelected = true;
        }        
        
        g.drawRect(cX+ax-5, cY+ay-5, 10, 10);  
        g.setColor(50, 200, 50);
        
        // Draw limit line...
        g.setColor(0, 0, 0);
        
        // Cross.
        g.drawLine(w/2-5,h/2,w/2+5,h/2);
        g.drawLine(w/2,h/2-5,w/2,h/2+5);
        
        // End limit.
        g.drawLine( cX+Zoom*mRemix.pLeague[mRemix.iCurLeague].pLevels[mRemix.iCurLvl].EndX/100, 0, 
                    cX+Zoom*mRemix.pLeague[mRemix.iCurLeague].pLevels[mRemix.iCurLvl].EndX/100, h);     
        
        // Start position.
        g.drawLine( cX+Zoom*mRemix.pLeague[mRemix.iCurLeague].pLevels[mRemix.iCurLvl].x0/100, cY-Zoom*mRemix.pLeague[mRemix.iCurLeague].pLevels[mRemix.iCurLvl].y0/100-5,
                    cX+Zoom*mRemix.pLeague[mRemix.iCurLeague].pLevels[mRemix.iCurLvl].x0/100, cY-Zoom*mRemix.pLeague[mRemix.iCurLeague].pLevels[mRemix.iCurLvl].y0/100+5);               
        g.drawLine( cX+Zoom*mRemix.pLeague[mRemix.iCurLeague].pLevels[mRemix.iCurLvl].x0/100-5, cY-Zoom*mRemix.pLeague[mRemix.iCurLeague].pLevels[mRemix.iCurLvl].y0/100,
                    cX+Zoom*mRemix.pLeague[mRemix.iCurLeague].pLevels[mRemix.iCurLvl].x0/100+5, cY-Zoom*mRemix.pLeague[mRemix.iCurLeague].pLevels[mRemix.iCurLvl].y0/100);  
        
        // Info
        g.setFont( Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL) ) ;
        g.setColor(0,0,0);
        
        // Shows the level name at top left, the zoom at bottom left and the current mode at top
        // right.
        g.drawString(mRemix.pLeague[mRemix.iCurLeague].pLevels[mRemix.iCurLvl].Name,4  ,4   ,g.LEFT|g.TOP);
        g.drawString(Integer.toString(Zoom)+"%"       ,4  ,h-4,g.LEFT|g.BOTTOM);
        
        if ( Mode == MODE_VERTEX ) g.drawString( "Vertex"        ,w-4,4,g.RIGHT|g.TOP);
        else if ( Mode == MODE_BEGINPOS ) g.drawString( "Initial position" ,w-4,4,g.RIGHT|g.TOP);
        else if ( Mode == MODE_ENDPOS   ) g.drawString( "Finish position"  ,w-4,4,g.RIGHT|g.TOP);
        
        // With no vertex under the cross, the selection is cleared, so the vertex edit keys do
        // nothing until the cross is over a vertex again.
        if ( !bSelected ) vSel=-1;
        
        // Requests the next paint right away, so the screen keeps redrawing and shows key changes
        // without the handlers asking for a repaint.
        repaint();
    }
}
