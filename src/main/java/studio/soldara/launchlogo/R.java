package studio.soldara.launchlogo;

public final class R {
  private R() {}

  public static final class dimen {
    private dimen() {}

    public static int launch_logo_width=2131099758;
    public static int launch_logo_top=2131099757;
    public static int launch_logo_height=2131099756;
  }

  public static final class drawable {
    private drawable() {}

    public static int launch_logo=2131165366;
    public static int launch_logo_background=2131165367;
  }

  public static final class style {
    private style() {}

    public static int LaunchLogoTheme=2131755173;
  }
}
