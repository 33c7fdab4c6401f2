/**
 * Integer point; the canvas draws x rightward and y upward.
 */
class POINT2
{
    int x,y;
}
