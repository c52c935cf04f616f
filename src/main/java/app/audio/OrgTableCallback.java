/*
 * Listener for two engine org-table requests. Each failure callback carries an error type, reason
 * and message. Each success passes raw table bytes with their entry counts, and the
 * division-and-rank success passes two tables.
 */
package app.audio;

import com.melridex.snailphone.SnailPhoneEngine;

public interface OrgTableCallback extends EngineListener {
    void onGetOrgDivisionAndRankTableFailure(SnailPhoneEngine.ErrorType errorType, SnailPhoneEngine.ReasonType reasonType, String message);

    void onGetOrgDivisionAndRankTableSuccess(int divisionCount, byte[] divisionTable, int rankCount, byte[] rankTable);

    void onGetOrgTableFailure(SnailPhoneEngine.ErrorType errorType, SnailPhoneEngine.ReasonType reasonType, String message);

    void onGetOrgTableSuccess(int count, byte[] table);
}
