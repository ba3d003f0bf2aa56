/*
 * Declares a callback interface whose implementers receive two calls carrying a b_2 value, one
 * carrying a boolean and seven with no arguments.
 */
package com.ironsource.c.f;

import com.ironsource.c.d.b_2;

public abstract interface t
{
  /**
   * The two overloads of a differ only by parameter type.
   */
  public abstract void a(b_2 data);

  public abstract void a(boolean value);

  public abstract void b(b_2 data);

  public abstract void e();

  public abstract void f();

  public abstract void g();

  public abstract void i();

  public abstract void j();

  public abstract void y_();

  public abstract void z_();
}
