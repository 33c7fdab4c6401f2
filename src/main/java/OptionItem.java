import javax.microedition.lcdui.Graphics;

// Пункт меню, позволяющий выбрать одно значение из списка меток или переключать состояние Вкл./Выкл.
// Выбор значения также доступен через подменю из дочерних пунктов.

public class OptionItem implements MenuItem,MenuListener
{
	// Массив текстовых меток для отображения возможных значений данного пункта меню
	private String[] labels;
	// Индекс выбранной в данный момент метки
	protected int selectedIndex;
	// Индекс последней доступной метки; метки после него помечаются значком
	private int enabledIndex;
	// Текст заголовка пункта меню
	protected String title;
	// Получатель событий данного пункта меню
	private MenuListener listener;
	// Подменю со всеми возможными значениями данного пункта меню
	private Menu itemMenu = null;
	// Текущее меню, к которому относится данный пункт меню
	private Menu parentMenu = null;
	// Режим переключателя двух состояний (Вкл./Выкл.)
	private boolean toggleMode;
	// Признак выбора пункта, сбрасывается при чтении через consumeChanged
	private boolean changed = false;
	// Текст выбранного значения, выводимый после заголовка
	private String stateText;
	// Ссылка на объект микро
	private Micro micro = null;
	// массив дочерних пунктов меню
	private OptionItem[] items = null;
	// Указывает на наличие пиктограммы перед текстом пункта подменю
	private boolean hasIcon;
	// Указывает, какая из двух пиктограмм будет выведена
	private boolean iconChecked;
	// Пункт подменю, который выводит только свой текст и сообщает о выборе
	private boolean labelOnly;

	// Конструктор компонента меню, первый параметр - текст заголовка
	public OptionItem(String text, int selected, MenuListener menuListener, String[] values,
                      boolean toggle, Micro micro, Menu parent, boolean leaf) {
		// A leaf entry returns early, so labels, items and selectedIndex stay unset and only the
		// label-only paths in handleKey and paint may be used.
		this.micro = micro;
		if (leaf) {
			labelOnly = true;
			title = text;
			listener = menuListener;
			iconChecked = true;
			hasIcon = false;
			return;
		}
		labelOnly = false;
		// Добавляет двоеточие к тексту метки
		title = (new StringBuffer()).append(text).append(":").toString();
		// Индекс выбранной метки по умолчанию
		selectedIndex = selected;
		listener = menuListener;
		labels = values;
		// A null value list becomes a single empty label so that labels.length - 1 is never
		// negative.
		if (labels == null)
			labels = (new String[] {
                    ""
            });
		// По умолчанию доступны все метки
		enabledIndex = labels.length - 1;
		// Режим переключателя двух состояний
		toggleMode = toggle;
		// Индекс выбранной метки по умолчанию
		// A toggle keeps its two states whatever its labels: only a list wraps the index to them.
		if (!toggle)
			setSelected(selected);
		// In toggle mode index 1 selects the second state text and any other index selects the
		// first, matching handleKey.
		if (toggle) {
			if (selected == 1)
				stateText = "\u0412\u044b\u043a\u043b.";
			else
				stateText = "\u0412\u043a\u043b.";
		} else {
			parentMenu = parent;
			updateLabel();
			// Создать дочернее меню, назначив себя для него MenuListener
			buildItems();
		}
	}
    public void setFlags(boolean icon, boolean checked) {
        // Указывает на наличие пиктограммы перед текстом пункта подменю
        hasIcon = icon;
        // Указывает, какая из двух пиктограмм будет выведена
        iconChecked = checked;
    }

    /**
     * Both indices are clamped to the new length before updateLabel reads labels[selectedIndex].
     * For example, with selectedIndex 4 and 3 new labels, the index becomes 2.
     */
    public void setLabels(String[] values) {
        labels = values;
        if (selectedIndex > labels.length - 1)
            selectedIndex = labels.length - 1;
        if (enabledIndex > labels.length - 1)
            enabledIndex = labels.length - 1;
        updateLabel();
        buildItems();
    }

    /**
     * Each call replaces the submenu and all child entries. Entries past enabledIndex get the icon
     * flags so they are drawn with a marker.
     */
    public void buildItems() {
        itemMenu = new Menu(title, micro, parentMenu, null);
        items = new OptionItem[labels.length];
        for (int k = 0; k < items.length; k++) {
            if (k > enabledIndex) {
                items[k] = new OptionItem(labels[k], 0, this, null, false, micro, parentMenu, true);
                items[k].setFlags(true, true);
            } else {
                items[k] = new OptionItem(labels[k], 0, this, null, false, micro, parentMenu, true);
            }
            itemMenu.addItem(items[k]);
        }
    }

    //	Вспомог. Функция для установки родительского меню
    public void setParentMenu(Menu menu) {
        parentMenu = menu;
    }

    // Для пункта подменю заголовок задается без двоеточия
    public void setText(String text) {
        if (labelOnly)
            title = text;
        else
            title = (new StringBuffer()).append(text).append(":").toString();
    }

    public boolean isFocusable()
    {
        return true;
    }

    /**
     * A label-only submenu entry reacts only to key 1 and passes itself to the owning OptionItem,
     * which then finds its index in items.
     */
    public void handleKey(int key) {
        if (labelOnly) {
            if (key == 1) {
                listener.onItemSelected(this);
            }
            return;
        }
        switch(key) {
            case 1:
                // Key 1 in toggle mode cycles 0 to 1 to 0 and always notifies the listener.
                if (toggleMode) {
                    selectedIndex++;
                    if (selectedIndex > 1)
                        selectedIndex = 0;
                    if (selectedIndex == 1)
                        stateText = "\u0412\u044b\u043a\u043b.";
                    else
                        stateText = "\u0412\u043a\u043b.";
                    listener.onItemSelected(this);
                    return;
                }
                // Outside toggle mode key 1 changes no value. It only raises the flag that
                // consumeChanged reads once.
                changed = true;
                listener.onItemSelected(this);
                return;
            // Key 2 moves toward the last label and stops there. The listener is told only when
            // the index actually moved.
            case 2:
                if (toggleMode) {
                    if (selectedIndex == 1) {
                        selectedIndex = 0;
                        stateText = "\u0412\u043a\u043b.";
                        listener.onItemSelected(this);
                    }
                    return;
                }
                selectedIndex++;
                if (selectedIndex > labels.length - 1) {
                    selectedIndex = labels.length - 1;
                } else {
                    listener.onItemSelected(this);
                }
                updateLabel();
                return;
            // Key 3 moves toward index 0 and stops there. It notifies only when the index moved,
            // so repeated presses at the start are silent.
            case 3:
                if (toggleMode) {
                    if (selectedIndex == 0) {
                        selectedIndex = 1;
                        stateText = "\u0412\u044b\u043a\u043b.";
                        listener.onItemSelected(this);
                    }
                    return;
                }
                selectedIndex--;
                if (selectedIndex < 0) {
                    selectedIndex = 0;
                } else {
                    updateLabel();
                    listener.onItemSelected(this);
                }
                updateLabel();
                break;
            default:
                break;
        }
    }

    private void updateLabel() {
        stateText = labels[selectedIndex];
    }

    public void paint(Graphics graphics, int y, int x) {
        if (labelOnly) {
            if (!hasIcon) {
                graphics.drawString(title, x, y, Graphics.TOP | Graphics.LEFT);
            } else {
                graphics.drawString(title, x + Icons.widths[8] + 3, y, Graphics.TOP | Graphics.LEFT);
                if (iconChecked) {
                    // The icon is centered vertically on the text line: y minus half the icon
                    // height plus half the font height.
                    micro.icons.drawIcon(graphics, 8, x, y - Icons.heights[8] / 2 + graphics.getFont().getHeight() / 2);
                } else {
                    micro.icons.drawIcon(graphics, 9, x, y - Icons.heights[9] / 2 + graphics.getFont().getHeight() / 2);
                }
            }
            return;
        }
        // Отрисовать заголовок
        int textX = x;
        graphics.drawString(title, textX, y, Graphics.TOP | Graphics.LEFT);
        textX += graphics.getFont().stringWidth(title);
        // Рисуем значок если нужно
        if (selectedIndex > enabledIndex && !toggleMode) {
            micro.icons.drawIcon(graphics, 8, textX + 1, y - Icons.heights[8] / 2 + graphics.getFont().getHeight() / 2);
            textX += Icons.widths[9] + 1;
        }
        // Рисуем имя выбранной метки
        textX += 2;
        graphics.drawString(stateText, textX, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Child flags are compared with the raw limit, not the clamped enabledIndex. Entries with an
     * index above the limit get the marker.
     */
    public void setEnabledLimit(int limit)
    {
        enabledIndex = limit;
        if (enabledIndex > labels.length - 1)
            enabledIndex = labels.length - 1;
        if (itemMenu != null) {
            for (int l = 0; l < items.length; l++)
                if (l > limit) {
                    items[l].setFlags(true, true);
                } else {
                    items[l].setFlags(false, false);
                }
        }
    }

    // Возвращает индекс последней доступной метки
    public int getEnabledIndex() {
        return enabledIndex;
    }

    // Возвращает индекс последней метки
    public int getLastIndex() {
        return labels.length - 1;
    }

    public String[] getLabels() {
        return labels;
    }

    /**
     * Out-of-range indices wrap instead of clamping. With 3 labels, 5 gives 0 and -1 gives 2.
     */
    public void setSelected(int index)
    {
        selectedIndex = index;
        if (selectedIndex > labels.length - 1)
            selectedIndex = 0;
        if (selectedIndex < 0)
            selectedIndex = labels.length - 1;
        updateLabel();
    }

    public int getSelected() {
        return selectedIndex;
    }

    public Menu getItemMenu() {
        return itemMenu;
    }

    public void onChildChanged(Menu menu, boolean refresh) {
    }
    public void onReset() {
    }
    /**
     * The parent listener is told about the change first and then about the selection, with this
     * item as the source.
     */
    public void onItemSelected(MenuItem item) {
        for (int k = 0; k < items.length; k++)
            if (item == items[k]) {
                selectedIndex = k;
                updateLabel();
                break;
            }
        listener.onChildChanged(parentMenu, true);
        listener.onItemSelected(this);
    }

    public OptionItem[] getItems()
    {
        return items;
    }

    /**
     * Reading the flag clears it, so each key-1 press is reported true exactly once.
     */
    public boolean consumeChanged() {
        if (changed) {
            changed = false;
            return true;
        }
        return changed;
    }
}
