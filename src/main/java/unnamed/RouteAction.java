/*
 * Script action of kind 9 that walks one actor through a list of RouteStep entries, blocking the
 * calling thread until the whole route is done. execute picks the hero when eventId is -1, or else
 * the first map event group with that id. runScript then sends each entry to a step, a turn, a
 * teleport, a wait or an animation change, drawing the scene after every entry. A step first calls
 * the actor's can-move check with reverse as its argument. If the step is allowed, the matching
 * move method is looped until the actor's moving flag clears, rendering each frame.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * マップ上のイベントグループにスクリプトで移動を行わせるアクション
 */
public final class RouteAction extends BaseAction {
    
    /**
     * Read as RouteStep objects by runScript. The caller supplies them; they do not come from the
     * stream.
     */
    public Vector entries;
    
    /**
     * -1 selects the hero. Any other value is compared with EventGroup.id.
     */
    public int eventId;
    
    /**
     * Entries always run first to last, whatever this holds; its only use is as the argument to
     * the can-move checks.
     */
    public boolean reverse;

    
    /**
     * 移動アクションのコンストラクタ
     * @param entries - スクリプトエントリのリスト
     * @param in - 入力ストリーム
     */
    public RouteAction(Vector entries, DataInputStream in) {
        // Set before reading, so kind is 9 even if the stream fails.
        super.kind = 9;
        this.entries = entries;
        try {
            // The stream holds an int id, a boolean that is read and discarded, then reverse. On
            // IOException the fields keep what was read so far.
            this.eventId = in.readInt();
            in.readBoolean();
            this.reverse = in.readBoolean();
        }  catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * アクターを歩かせ、移動が終わるまで繰り返す
     * @param actor - イベントグループ内のアクターインスタンス
     */
    private static void finishMoveUp(Actor actor) {
        // Returns only once actor.movingUp is false, rendering after each step on the calling
        // thread.
        while (actor.movingUp) {
            actor.moveUp();
            GameScene.current.render();
        }//while
    }

    /**
     * 指定アクターを指定方向に1歩移動する
     * @param actor - 対象アクター
     * @param direction - 移動方向
     */
    private void tryDirection(Actor actor, int direction) {
        // reverse is passed to every can* check as noAttrCheck.
        boolean noAttrCheck = this.reverse;
        // busy stays true for the whole step, which blocks until the move ends.
        actor.busy = true;
        // Only directions 0, 3, 6 and 9 move, as climb, walk, jump and fall. Any other value does
        // nothing.
        switch (direction) {
            // The mapping is 0 down, 3 up, 6 left and 9 right. tryDirectionBack maps each of these
            // values to the opposite side.
            case 0:
                if (actor.canMoveDown(noAttrCheck)) {
                    finishMoveDown(actor);
                } //if
                break;
            case 3:
                if (actor.canMoveUp(noAttrCheck)) {
                    finishMoveUp(actor);
                } //if
                break;
            case 6:
                if (actor.canMoveLeft(noAttrCheck)) {
                    finishMoveLeft(actor);
                } //if
                break;
            case 9:
                if (actor.canMoveRight(noAttrCheck)) {
                    finishMoveRight(actor);
                } //if
                break;
            default:
                break;
        } //switch
        // Reset whether or not a step was taken.
        actor.busy = false;
    } //func

    /**
     * イベントグループのアニメーションスクリプトを実行
     * @param actor - 対象アクター
     * @param entries - スクリプトエントリのリスト
     */
    private void runScript(Actor actor, Vector entries) {
        boolean noAttrCheck = this.reverse;
        // The cell the actor starts on is cleared before moving.
        actor.map.attributeMap[actor.row][actor.col] = 0;
        // An empty list only clears the start cell and calls placeAt; no frame is drawn.
        for (int i = 0; i < entries.size(); i++) {
            RouteStep entry = (RouteStep) entries.elementAt(i);
            switch (entry.op) {
                // Ops 0 to 3 take one step up, down, left or right. A refused step is skipped
                // silently and the loop goes on.
                case 0:
                    if (actor.canMoveUp(noAttrCheck)) {
                        finishMoveUp(actor);
                    } //if
                    break;
                case 1:
                    if (actor.canMoveDown(noAttrCheck)) {
                        finishMoveDown(actor);
                    } //if
                    break;
                case 2:
                    if (actor.canMoveLeft(noAttrCheck)) {
                        finishMoveLeft(actor);
                    } //if
                    break;
                case 3:
                    if (actor.canMoveRight(noAttrCheck)) {
                        finishMoveRight(actor);
                    } //if
                    break;
                case 4:
                    // nextInt() % 10 runs from -9 to 9. Only draws of 0, 3, 6 or 9 move the actor;
                    // the rest leave it in place.
                    tryDirection(actor, Actor.random.nextInt() % 10);
                    break;
                case 5: {
                    if (actor instanceof Enemy) {
                        // Only enemies follow the hero. Rows are compared before columns, and one
                        // step is tried per entry.
                        if (GameScene.current.hero.row < actor.row) {
                            if (actor.canMoveUp(noAttrCheck)) {
                                finishMoveUp(actor);
                            } //if
                        } else if (GameScene.current.hero.row > actor.row) {
                            if (actor.canMoveDown(noAttrCheck)) {
                                finishMoveDown(actor);
                            } //if
                        } else if (GameScene.current.hero.col < actor.col) {
                            if (actor.canMoveLeft(noAttrCheck)) {
                                finishMoveLeft(actor);
                            } //if
                        } else if (GameScene.current.hero.col > actor.col) {
                            if (actor.canMoveRight(noAttrCheck)) {
                                finishMoveRight(actor);
                            } //if
                        } //if
                    } //if
                }
                break;
                case 6: {
                    if (actor instanceof Enemy) {
                        // Op 6 steps away from the hero, comparing rows first: a hero below makes
                        // the enemy step up. On the same row the enemy steps left when the hero is
                        // level with it or to its right, and right otherwise, so an enemy on the
                        // hero's own cell steps left.
                        if (GameScene.current.hero.row > actor.row) {
                            if (actor.canMoveUp(noAttrCheck)) {
                                finishMoveUp(actor);
                            } //if
                        } else if (GameScene.current.hero.row < actor.row) {
                            if (actor.canMoveDown(noAttrCheck)) {
                                finishMoveDown(actor);
                            } //if
                        } else if (GameScene.current.hero.col >= actor.col) {
                            if (actor.canMoveLeft(noAttrCheck)) {
                                finishMoveLeft(actor);
                            } //if
                        } else if (GameScene.current.hero.col <= actor.col) {
                            if (actor.canMoveRight(noAttrCheck)) {
                                finishMoveRight(actor);
                            } //if
                        } //if
                    } //if
                }
                break;
                case 7: {
                    // actor.dir goes through tryDirection's 0/3/6/9 mapping, so any other value
                    // leaves the actor in place.
                    this.tryDirection(actor, actor.dir);
                }
                break;
                case 8: {
                    // Steps to the side opposite actor.dir; for example, dir 3 steps down.
                    this.tryDirectionBack(actor, actor.dir);
                }
                break;
                case 9:
                    // Places the actor at column arg1, row arg2 without any can-move check.
                    actor.moveTo(entry.arg1, entry.arg2);
                    break;
                case 10:
                    try {
                        // arg1 is in milliseconds. An interrupt just ends the wait early.
                        Thread.sleep(entry.arg1);
                    } catch (Exception e) {
                    } //try
                    break;
                case 11:
                    actor.faceUp();
                    break;
                case 12:
                    actor.faceDown();
                    break;
                case 13:
                    actor.faceLeft();
                    break;
                case 14:
                    actor.faceRight();
                    break;
                case 15:
                    // Stored as given; its range is not checked here.
                    actor.animFrame = entry.arg1;
                    break;
                case 16:
                    actor.animSpeed = entry.arg1;
                    break;
                default:
                    break;
            } //switch

            // Each entry is drawn and then followed by a pause of actor.speed.
            GameScene.current.render();
            // This pause follows every entry, including turns and waits, so an op 10 wait adds to
            // it.
            TitleScreen.sleep(actor.speed);
        } //for
        // The actor is placed again at its final column and row as ints.
        actor.placeAt(actor.col, actor.row);
    } //func

    /**
     * 上昇移動が終わるまで繰り返す
     * @param actor - 目的のアクター
     */
    private static void finishMoveDown(Actor actor) {
        // Same blocking loop as finishMoveUp, keyed on movingDown.
        while (actor.movingDown) {
            actor.moveDown();
            GameScene.current.render();
        }//while
    }//func

    /**
     * 指定方向とは逆の向きに移動する
     * @param actor - 対象アクター
     * @param direction - 基準の方向
     */
    private void tryDirectionBack(Actor actor, int direction) {
        boolean noAttrCheck = this.reverse;
        // busy is held for the whole step, as in tryDirection.
        actor.busy = true;
        // Maps 0 to walk, 3 to climb, 6 to fall and 9 to jump, the opposite of tryDirection.
        switch (direction) {
            case 0:
                if (actor.canMoveUp(noAttrCheck)) {
                    finishMoveUp(actor);
                } //if
                break;
            case 3:
                if (actor.canMoveDown(noAttrCheck)) {
                    finishMoveDown(actor);
                } //if
                break;
            case 6:
                if (actor.canMoveRight(noAttrCheck)) {
                    finishMoveRight(actor);
                } //if
                break;
            case 9:
                if (actor.canMoveLeft(noAttrCheck)) {
                    finishMoveLeft(actor);
                } //if
                break;
            default:
                break;
        } //switch
        actor.busy = false;
    } //func

    /**
     * ジャンプが終わるまで繰り返す
     * @param actor - 目的のアクター
     */
    private static void finishMoveLeft(Actor actor) {
        // Same blocking loop, keyed on movingLeft.
        while (actor.movingLeft) {
            actor.moveLeft();
            GameScene.current.render();
        }// while
    }// func

    /**
     * 落下が終わるまで繰り返す
     * @param actor - 目的のアクター
     */
    private static void finishMoveRight(Actor actor) {
        // Same blocking loop, keyed on movingRight.
        while (actor.movingRight) {
            actor.moveRight();
            GameScene.current.render();
        }//while
    }//func

    /**
     * アクションを実行する
     * @see unnamed.BaseAction#execute()
     */
    public final void execute() {
        // Both fields are copied into locals once, before the scan starts.
        int query = this.eventId;
        Vector entries = this.entries;
        // Groups are scanned in list order, and the loop breaks on the first match.
        for (int i = 0; (i < GameScene.current.map.groups.size()); i++) {
            EventGroup group = (EventGroup)GameScene.current.map.groups.elementAt(i);
            // The -1 check sits inside the loop; a map with no groups runs the hero's script below.
            if (query == -1) { // -1 は主人公を対象とする
                runScript(GameScene.current.hero, entries);
                break;
            }else if (group.id == query) {
                // Only the first group with a matching id is used. Without a linked actor, nothing
                // runs.
                if (group.actor.linked != null) {
                    runScript(group.actor, entries);
                } //if
                break;
            }//if
        } //for
        // The size test keeps the hero's script from running twice, because with one or more
        // groups the loop's first pass has already run it. An id that no group carries runs
        // nothing at all.
        if (query == -1 && GameScene.current.map.groups.size() == 0) {
            runScript(GameScene.current.hero, entries);
        } //if
    }//func

}//class
