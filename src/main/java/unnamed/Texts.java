/*
 * Fixed strings: the music on and off options and yes/no soft-key labels.
 */
package unnamed;

public class Texts {

	public static final String[] musicOptions = { "开启音乐", "关闭音乐" };
	public static final String[] softKeys = { "是", "否" };
}
