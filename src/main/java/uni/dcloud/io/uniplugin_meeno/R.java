package uni.dcloud.io.uniplugin_meeno;

/**
 * Automatically generated file. DO NOT MODIFY.
 */
public final class R {

	private R() {} // prevent initialization

	public static final class string {
		private string() {}
		public static final int app_name = 2131492903;
	}

}
