/**
 * A displayable screen that can be shown, hidden and titled.
 */
public interface Screen {
	public void show();
	public void hide();
	String getTitle();
}
