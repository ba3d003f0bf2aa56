// Stand-in for com.ironsource.c.d.b_2, an obfuscated class of an outside SDK, which no
// registry here serves. The interface com.ironsource.c.f.t only names it as a parameter type.
package com.ironsource.c.d;

public class b_2 {
}
