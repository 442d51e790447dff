package drawer;

/**
 * A menu drawer that the hosting screen refreshes on resume, through BaseMenuDrawer.refresh.
 */
public interface RefreshableDrawer extends BaseMenuDrawer {
}
