package hal8999.util;

/**
 * The items of a menu option. A choice list has one selected item and value is that item's value;
 * a bit list has one bit per item and value is the bit set. A null label is a position that is not
 * shown.
 */
public final class OptionList
{
  /** Labels by position, null for a hidden position. */
  public final                  String[]                      items;
  /** The value of each item; for a bit list its bit number (negative: no bit). */
  public final                  int[]                         values;
  /** The selected item's value, or the bit set of a bit list. */
  public                        int                           value;
  /** Values given by the caller: no value of theirs means "nothing selected". */
  private final                 boolean                       fixedValues;
  /* ==== Constructor ===================================================================================== */
  /** Empty list. */
  public OptionList()
  { this(new String[0], 0, 0);
  }
  /** Choice list; item i has value i and item selected starts selected. */
  public OptionList(String[] labels, int selected)
  { this(labels, 0, selected);
  }
  /** Choice list; item i has value first+i. */
  public OptionList(String[] labels, int first, int initial)
  { items = labels;
    values = new int[labels.length];
    for (int i = 0; i < values.length; i++) values[i] = first + i;
    fixedValues = false;
    value = initial;
  }
  /** Bit list; bitNos null means item i is bit i. */
  public OptionList(String[] labels, int[] bitNos, int initialBits)
  { items = labels;
    if (bitNos == null)
    { bitNos = new int[labels.length];
      for (int i = 0; i < bitNos.length; i++) bitNos[i] = i;
    }
    values = bitNos;
    fixedValues = true;
    value = initialBits;
  }
  /** Choice list of the given values, labelled prefix+value+suffix; initial may match no item. */
  public OptionList(int[] list, String prefix, String suffix, int initial)
  { values = list;
    items = new String[list.length];
    for (int i = 0; i < list.length; i++) items[i] = prefix + list[i] + suffix;
    fixedValues = true;
    value = initial;
  }
  /**
   * Selects item index. Any other index selects nothing: value -1 on a labelled list; a list of
   * given values has no "nothing" value, so it keeps its value (a bare "-delay").
   */
  public void select(int index)
  { if (index >= 0 && index < values.length) value = values[index];
    else if (!fixedValues) value = -1;
  }
  /** Stores bits as the value of a bit list and returns them. */
  public int apply(int bits)
  { return(value = bits);
  }
}
