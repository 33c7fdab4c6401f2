import javax.microedition.lcdui.Display;

/** The game's texts: the menu's entries, the help on the keys and the status line. */
public class Texts {
    /**
     * Cyrillic literals: the compiler's source encoding must match the file's.
     */
    public String menu = "Меню";
    public String resume = "Продолжить";
    public String track = "Трасса";
    public String menuMusic = "Музыка в меню";
    public String gameMusic = "Музыка в игре";
    public String physics = "Шагов физики";
    public String help = "Помощь";
    public String exit = "Выход";
    public String on = "Вкл.";
    public String off = "Выкл.";
    public String helpText = "Вверх - газ, вниз - тормоз, влево - наклон назад, вправо - наклон вперёд."
            + " Софт-клавиша - меню. В меню: вверх и вниз - выбор пункта, центр или 5 - выбрать,"
            + " 4 и 6 - сменить значение, 0 или софт-клавиша - назад.";

    /** The texts do not depend on the display. */
    public Texts(Display display) {
    }

    /**
     * One line, as "Очки: 350 Жизни: 2".
     */
    public String formatStatus(int score, int lives) {
        return "Очки: " + score + " Жизни: " + lives;
    }
}
