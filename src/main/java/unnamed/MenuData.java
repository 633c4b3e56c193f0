package unnamed;

/** The type of OptionsScreen.menuData, which nothing sets or reads. */
public final class MenuData {
}
