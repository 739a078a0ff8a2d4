/*
 * Base for the players: holds their context and reports the runtime class's simple name.
 */
package tv.fenlebex.inetcomtv;

import android.content.Context;

class CommonPlayer
{
    Context mContext;

    public String getPlayerName()
    {
        return this.getClass().getSimpleName();
    }
}
