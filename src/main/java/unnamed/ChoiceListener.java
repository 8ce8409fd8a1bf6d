package unnamed;

/**
 * 选项监听器接口
 */
public interface ChoiceListener {
	/**
	 * 选择回调方法
	 * @param index 选中的选项索引
	 */
	void onChoice(int index);
}
