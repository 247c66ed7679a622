package com.ixbedor.droidaudiolibrary;

public final class R
{
	public static final class string
	{
		public static final int app_name = 2131099648;
	}

	public static final class id
	{
		public static final int none = 2130968582;
	}
}
