/**
 * Holds a league's levels; the canvas clamps the level index below nLvl.
 */
class MyLeague
{
    // Levels.
    public int nLvl;
    public MyLevel pLevels[];
}
