/*
 * Requests that the game code passes to the platform layer: confirm dialogs, ads, score
 * submission, rankings, rating prompts, user name changes and app links.
 */
package talvalio.timhinh;

public interface IActivityRequestHandler {

    public void showOkDialog(IConfirmHandler handler, int msgid);

    public void showAds(boolean show);

    public void submitScore(int score);

    public void getRanking();

    public void getRankingForUser();

    public void getGlobalHighscores(int rank);

    public void showRateDialog();

    public void changeUserName(String userName, String email);

    public void gotoApp();

    public void moreApp();
    
    public void showStartApp();
    
    public void showStartAppHome();

}
