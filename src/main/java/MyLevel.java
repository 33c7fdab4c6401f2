/**
 * One level: name, counted polyline points, start position and end limit.
 */
class MyLevel
{
    String Name;
    short nPoints;
    POINT2 pPoints[];
    
    int x0,y0;    
    int EndX,EndY;
    int fPointer;
}
