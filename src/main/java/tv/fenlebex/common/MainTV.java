package tv.fenlebex.common;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base activity of the TV apps built on this library.
 */
public class MainTV extends AppCompatActivity {
}
