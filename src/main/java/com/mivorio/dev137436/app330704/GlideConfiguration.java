package com.mivorio.dev137436.app330704;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

public class GlideConfiguration implements a
{

	@Override
	public final void a(f_2 builder)
	{
		// Only this one builder field is changed; all other builder settings are left untouched.
		builder.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
	}
	
}
