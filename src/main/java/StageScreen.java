/*
 * Runs one game screen of a side-scrolling shooter on a 176x208 canvas, drawing and advancing
 * whichever state the inherited state machine is in. paint picks a per-state method each frame:
 * loading runs one asset step per frame, the stage intro shows the stage image and then calls
 * resetStage, and play calls update (shots, enemies and wave spawning, player, items) before
 * drawing layers, sprites and HUD. The inherited arrays enemies, particles, sprites and bullets
 * are paired with live counts that every loop uses to stop early, so a count must match its
 * non-null slots. Wave spawning reads levelMap through the per-row counters in waveState, and the
 * three background layers scroll through layerScroll.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class StageScreen extends GameCanvas {
    // parallax background layers
    Image[] backLayers = new Image[3];
    /**
     * One row per layer: [0] is the x offset, [1] the y, and [2] the scroll speed in pixels per
     * frame, where speed 0 means the layer is drawn static.
     */
    int[][] layerScroll = new int[3][3];
    /**
     * A vertical strip of 32x32 hurt frames, picked by an enemy's shield value minus one.
     */
    Image hurtImage;
    /**
     * Set only while the intro image is drawn, then dropped again.
     */
    Image stageImage;

    /**
     * Taken from the stage's parameter row; when set, the front layer is drawn over the sprites in
     * drawPlaying instead of under them.
     */
    boolean hasBoss = false;

    /**
     * Frames left before the current wave starts spawning, copied from the wave's header entry.
     */
    short waveDelay = 0;

    // player, enemy shot and HUD images
    SpriteSheet girl;
    SpriteSheet superGirl;
    SpriteSheet bullet;
    SpriteSheet blackBall;
    Image hpFrame;

    // enemy sprites
    SpriteSheet[] enemySprites = new SpriteSheet[14];

    // power-ups
    SpriteSheet[] itemSprites = new SpriteSheet[7];

    // explosion, bomb and HUD images
    SpriteSheet burst;
    SpriteSheet bomb;
    Image lifeIcon;
    Image bombIcon;

    // projectiles
    SpriteSheet[] shotSprites = new SpriteSheet[3];

    SpriteSheet tree;

    /**
     * Index of the current wave in levelMap; it equals levelMap.length once the last wave is
     * cleared, which starts the stage exit.
     */
    byte stageIndex = 0;

    /**
     * True while the current wave still has enemies to spawn; cleared once spawnedCount reaches
     * totalSpawns.
     */
    boolean spawning = true;

    /**
     * Rows line up with the wave's spawn rows: [0] counts down to the next spawn, [1] is the
     * reload period, [2] is how many have spawned. Row 0 is never used, since wave row 0 is the
     * header.
     */
    byte[][] waveState = null;
    byte spawnedCount = 0;
    byte totalSpawns = 0;

    /**
     * Row count of the current wave, header row included, so the spawn rows are 1 to waveSize - 1.
     */
    byte waveSize = 0;

    /**
     * Frames to wait after the last wave before the player is sent off screen; updatePlayerState
     * also treats nonzero as stage start and zero as stage end.
     */
    byte endDelay = 30;

    /**
     * Top-left corner of the HP frame image; the bar itself is drawn from x = 37, inside it.
     */
    final int hpFrameX = 33;
    final int hpFrameY = 5;

    public StageScreen(GameMIDlet parent) {
        super(parent);
    }

    /**
     * The front layer is left out here when hasBoss is set, because drawPlaying draws it later on
     * top of the sprites.
     */
    public void renderBackground(Graphics g) {
        drawLayer(g, 0);
        drawLayer(g, 1);

        if (!hasBoss) {
            drawLayer(g, 2);
        }
    }

    public void renderBullets(Graphics g) {
        byte renderedSprites = 0;
        // Stops once playerShotCount live shots have been drawn. This holds only while
        // playerShotCount matches the non-null slots.
        for (int i = 0; i < sprites.length; ++i) {
            if (sprites[i] != null) {
                // Player shot types start at 10, so only types 10 to 12 map onto the three shot
                // sheets.
                SpriteSheet asset = shotSprites[sprites[i].type - 10];
                sprites[i].draw(g, asset);
                ++renderedSprites;
            }
            if (renderedSprites >= playerShotCount) {
                break;
            }
        }

        // Enemy shots of type 0 use the small bullet and type 1 the black ball; any other type is
        // counted but not drawn.
        byte drawnParticles = 0;
        for (int i = 0; i < particles.length; ++i) {
            if (particles[i] != null) {
                switch (particles[i].type) {
                    case 0:
                        particles[i].draw(g, bullet);
                        break;
                    case 1:
                        particles[i].draw(g, blackBall);
                        break;
                    default:
                        break;
                }
                ++drawnParticles;
            }
            if (drawnParticles >= enemyShotCount) {
                break;
            }
        }
    }

    /**
     * 3 lives, and a new player at (-20, 80). stage 0 lets the first intro raise it
     * to 1.
     */
    private void initPlayer() {
        menuItemEnabled = true;
        player = new Enemy(-20, 80);
        lives = 3;
        score = 0;
        stage = 0;
    }

    private void drawPause(Graphics g) {
        // The left soft key leaves to the menu; the right one resumes play.
        if (isKeyPressed(KEY_SOFT_LEFT)) {
            setState(STATE_MENU);
            menuCursor = 1;
        } else if (isKeyPressed(KEY_SOFT_RIGHT)) {
            setState(STATE_PLAY);
        }

        clearInput();
        // White box behind the blinking pause text.
        g.setColor(255, 255, 255);
        g.fillRect(50, 60, 76, 25);

        // Soft-key bar: a 1-pixel white line at y = 189, then an 18-pixel gray strip to the bottom
        // edge, with the two labels at each end.
        g.fillRect(0, 189, 176, 1);
        g.setColor(187, 187, 187);
        g.fillRect(0, 190, 176, 18);
        g.setColor(0, 0, 0);

        if (frameCounter % 2 == 0) // blinking pause text
            g.drawString("暂停中", 88, 66, Graphics.TOP | Graphics.HCENTER);
        g.drawString("退出", 0, 206, Graphics.LEFT | Graphics.BOTTOM);
        g.drawString("继续", 176, 206, Graphics.RIGHT | Graphics.BOTTOM);
    }

    // hurt
    public void drawHurt(Graphics g, Enemy enemy) {
        switch (enemy.kind) {
            case 9:
                drawImageClipped(g, hurtImage, 0, 32 * (enemy.shield - 1), 32, 32, enemy.posX - 30, enemy.posY - 16);
                break;

            default:
                drawImageClipped(g, hurtImage, 0, 32 * (enemy.shield - 1), 32, 32, enemy.posX - 16, enemy.posY - 16);
                break;
        }
        enemy.shield--;
    }

    private void drawLoading(Graphics g) {
        // draw loading bar
        if (initialized) {
            loadStep = 0;
            initPlayer();
            idleTicks = 15;
            startTransition(STATE_STAGE_INTRO);
        } else {

            // loadAssets runs step loadStep before the increment, and
            // steps 8 to 11 load nothing. Step 12 sets initialized, so the next frame leaves this
            // screen.
            loadAssets();
            loadStep++;
            // The bar grows 10 pixels per step and is capped at 10 steps, so it is 100 pixels from
            // x = 38. For example, after loadStep becomes 3 it is 30 pixels wide.
            byte fillWidth = loadStep > 10 ? 10 : loadStep;
            g.drawImage(mainBackground, 88, 104, Graphics.HCENTER | Graphics.VCENTER);
            g.setColor(255, 255, 255);
            g.fillRect(38, 100, 10 * fillWidth, 5);
        }

    }

    public void drawLayer(Graphics g, int idx) {
        // Speed 0 means a static layer drawn at its stored offset.
        if (layerScroll[idx][2] == 0) {
            g.drawImage(backLayers[idx], layerScroll[idx][0], layerScroll[idx][1], Graphics.TOP | Graphics.LEFT);
        } else {
            layerScroll[idx][0] -= layerScroll[idx][2];
            // For example, with a 300-pixel layer and speed 2, x runs 0, -2, ... and snaps back to
            // 0 once it reaches -300, so the offset stays in (-width, 0].
            if (layerScroll[idx][0] <= -backLayers[idx].getWidth()) {
                layerScroll[idx][0] = 0;
            }
            g.drawImage(backLayers[idx], layerScroll[idx][0], layerScroll[idx][1], Graphics.TOP | Graphics.LEFT);
            // Once the right edge of the first copy is inside the screen (x < 176 - width, for
            // example below -124 for width 300), a second copy is tiled right after it so no gap
            // shows.
            if (layerScroll[idx][0] < 176 - backLayers[idx].getWidth()) {
                g.drawImage(backLayers[idx], layerScroll[idx][0] + backLayers[idx].getWidth(), layerScroll[idx][1],
                        Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Here the inherited bullets array holds the power-up items, with bulletCount as their live
     * count.
     */
    public void drawItems(Graphics g) {
        byte counted = 0;
        for (int i = 0; i < bullets.length; ++i) {
            if (bullets[i] != null) {
                // kind selects one of the seven item sheets, so it must be 0 to 6.
                bullets[i].draw(g, itemSprites[bullets[i].kind]);
                ++counted;
            }
            if (counted >= bulletCount) {
                break;
            }
        }
    }

    private void drawStageIntro(Graphics g) {
        // idleTicks is 15 only on the intro's first frame, so the layers are released and the
        // stage image is loaded and drawn once. stage still holds the previous number here, so
        // stage + 1 names the stage about to start.
        if (idleTicks == 15) {
            releaseImages();
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, 176, 208);
            stageImage = loadImage("/stage" + (stage + 1) + ".png");
            g.drawImage(stageImage, 88, 104, Graphics.HCENTER | Graphics.VCENTER);
            stageImage = null;
        }
        idleTicks--;
        // After 15 frames the stage number goes up before resetStage, because loadStage indexes
        // its parameters with stage - 1 and loads images by the new number. idleTicks goes back to
        // 15 for the next screen that counts down.
        if (idleTicks == 0) {
            stage++;
            resetStage();
            startTransition(STATE_PLAY);
            idleTicks = 15;
        }
    }

    public void drawPlayer(Graphics g) {
        // While bombTime > 0, the bomb cycles through its 3 frames at the screen centre.
        if (GameCanvas.bombTime > 0) {
            bomb.drawFrame(GameCanvas.bombTime % 3, g, 88, 100);
        }

        // State 0 is the dead state counting down deathTimer, so nothing is drawn.
        if (player.state == 0) {
            return;
        }

        // updatePlayerState lowers shield by one every frame, so while it is positive the sprite
        // alternates between the two sheets each frame and flashes. With no shield, state 6 plays
        // the explosion through drawActor.
        if (player.shield == 0) {
            if (player.state == 6) {
                drawActor(g, player);
            } else {
                player.draw(g, girl);
            }
        } else {
            if (player.shield % 2 == 0) {
                player.draw(g, girl);
            } else {
                player.draw(g, superGirl);
            }
        }
    }

    /**
     * Plays one frame of an actor's explosion, driven by its counter: each extra burst uses
     * counter - 1, - 2 or - 3, so the bursts run out of step. For example, counter 5 gives frames
     * 1, 0 and 3. Setting state to 0 ends the animation, and updateEnemies then clears the slot.
     */
    public void drawActor(Graphics g, Enemy enemy) {
        int count;
        int index;
        switch (enemy.kind) {
            case 9:
                // Kind 9 falls by its velocityX each frame and ends once posY passes 258, that is,
                // 50 pixels below the screen.
                enemy.posY += enemy.velocityX;
                if (enemy.posY - 208 > 50)
                    enemy.state = 0;

                // The body is drawn only on even frames, so it flickers while it burns.
                if (GameCanvas.frameCounter % 2 == 0) {
                    enemy.draw(g, enemySprites[enemy.kind]);
                }

                count = enemy.counter % 4;
                burst.drawFrame(count, g, enemy.posX - 10, enemy.posY - 15);
                if (enemy.counter > 0) {
                    index = (enemy.counter - 1) % 4;
                    burst.drawFrame(index, g, enemy.posX + 5, enemy.posY);
                }

                if (enemy.counter > 1) {
                    index = (enemy.counter - 2) % 4;
                    burst.drawFrame(index, g, enemy.posX - 2, enemy.posY + 12);
                }

                enemy.counter++;
                // Going from 100 back to 10 keeps the counter above 2, so the staggered bursts
                // keep running until the fall ends the animation.
                if (enemy.counter == 100)
                    enemy.counter = 10;

                break;
            case 10:
                // Kind 10 burns the tree: the bursts sit at fixed screen heights along it, and the
                // animation lasts 50 frames.
                if (GameCanvas.frameCounter % 2 == 0) {
                    tree.drawWithLayout(g, enemy.posX, 0);
                }

                count = enemy.counter % 4;
                burst.drawFrame(count, g, enemy.posX - 20, 20);
                burst.drawFrame(count, g, enemy.posX + 4, 95);

                if (enemy.counter > 0) {
                    index = (enemy.counter - 1) % 4;
                    burst.drawFrame(index, g, enemy.posX - 40, 15);
                    burst.drawFrame(index, g, enemy.posX + 10, 30);
                    burst.drawFrame(index, g, enemy.posX, 113);
                }

                if (enemy.counter > 1) {
                    index = (enemy.counter - 2) % 4;
                    burst.drawFrame(index, g, enemy.posX - 8, 60);
                    burst.drawFrame(index, g, enemy.posX + 30, 18);
                    burst.drawFrame(index, g, enemy.posX - 5, 124);
                }

                if (enemy.counter > 2) {
                    index = (enemy.counter - 3) % 4;
                    burst.drawFrame(index, g, enemy.posX, 48);
                    burst.drawFrame(index, g, enemy.posX + 5, 80);
                    burst.drawFrame(index, g, enemy.posX + 1, 143);
                }

                enemy.counter++;
                if (enemy.counter == 50)
                    enemy.state = 0;
                break;
            case 12:
                if (GameCanvas.frameCounter % 2 == 0) {
                    enemy.draw(g, enemySprites[enemy.kind]);
                }
                count = enemy.counter % 4;
                burst.drawFrame(count, g, enemy.posX - 5, enemy.posY - 5);

                if (enemy.counter > 1) {
                    index = (enemy.counter - 2) % 4;
                    burst.drawFrame(index, g, enemy.posX + 5, enemy.posY + 5);
                }

                enemy.counter++;
                if (enemy.counter == 50)
                    enemy.state = 0;
                break;
            case 13:
                if (GameCanvas.frameCounter % 2 == 0) {
                    enemy.draw(g, enemySprites[enemy.kind]);
                }

                count = enemy.counter % 4;
                burst.drawFrame(count, g, enemy.posX - 17, enemy.posY - 15);
                if (enemy.counter > 0) {
                    index = (enemy.counter - 1) % 4;
                    burst.drawFrame(index, g, enemy.posX + 8, enemy.posY + 25);
                }

                if (enemy.counter > 1) {
                    index = (enemy.counter - 2) % 4;
                    burst.drawFrame(index, g, enemy.posX - 12, enemy.posY + 18);
                }

                if (enemy.counter > 2) {
                    index = (enemy.counter - 3) % 4;
                    burst.drawFrame(index, g, enemy.posX + 5, enemy.posY - 5);
                }

                enemy.counter++;
                if (enemy.counter == 50)
                    enemy.state = 0;
                break;
            default:
                // The default explosion draws burst frame counter directly and ends at 4, so it
                // must start with counter 0 to show frames 0 to 3.
                burst.drawFrame(enemy.counter, g, enemy.posX, enemy.posY);
                enemy.counter++;
                if (enemy.counter == 4) {
                    enemy.state = 0;
                }
                break;
        }
    }

    /**
     * Used by paint's state 6: it draws the background layers only, with no update and no sprites.
     */
    private void drawBackdrop(Graphics g) {
        renderBackground(g);
    }

    public void renderEnemies(Graphics g) {
        byte counted = 0;
        for (int i = 0; i < enemies.length; ++i) {
            if (enemies[i] != null) {
                // State 6 marks an exploding enemy, which is drawn by the explosion code instead
                // of its sprite.
                if (enemies[i].state == 6) {
                    drawActor(g, enemies[i]);
                } else {
                    switch (enemies[i].kind) {
                        // A kind 10 enemy has the tree drawn underneath it from the top of the
                        // screen.
                        case 10:
                            tree.drawWithLayout(g, enemies[i].posX, 0);
                            break;
                        default:
                            break;
                    }
                    enemies[i].draw(g, enemySprites[enemies[i].kind]);

                    // The hurt overlay shows while shield is positive; drawHurt lowers it by one
                    // each frame.
                    if (enemies[i].shield > 0) {
                        drawHurt(g, enemies[i]);
                    }
                }
                ++counted;
            }
            if (counted >= enemyCount) {
                break;
            }
        }
    }

    private void drawGameOver(Graphics g) {
        // This runs the first frame after the transition, since drawStageIntro leaves idleTicks at
        // 15. The picture and the ranking line are drawn once, and the result is decided by
        // comparing score with scores[4].
        if (idleTicks == 15) {
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, 176, 208);
            g.drawImage(loadImage("/gameover.png"), 0, 20, Graphics.TOP | Graphics.LEFT);

            if (score > scores[4]) {
                g.setColor(0, 255, 0);
                g.drawString("您的成绩进入了排行榜", 88, 150, Graphics.TOP | Graphics.HCENTER);
            } else {
                g.setColor(255, 255, 0);
                g.drawString("您的成绩未能进入排行榜", 88, 150, Graphics.TOP | Graphics.HCENTER);
            }
        }

        if (idleTicks > 0) {
            --idleTicks;
        }

        // paint clears keyState after every frame, so only a key seen since the last paint counts,
        // and only after the 15-frame wait.
        if (idleTicks == 0 && keyState != 0) {
            // With stage at 0, the next intro starts stage 1. A score above scores[4] leads to
            // name entry; otherwise play returns to the menu.
            stage = 0;
            if (score > scores[4]) {
                setState(STATE_NAME_ENTRY);
            } else {
                setState(STATE_MENU);
            }
            menuCursor = 0;
            idleTicks = 15;
        } else {
            // idleTicks is lowered before this test, so the prompt text is drawn only on the frame
            // where it reaches 1.
            if (idleTicks == 1) {
                g.setColor(255, 0, 0);
                g.drawString(GameData.getText(6), 88, 190, Graphics.TOP | Graphics.HCENTER);
            }
        }
    }

    public void drawPlaying(Graphics g) {
        // The left soft key opens the menu with cursor 1; the right one pauses.
        if (isKeyPressed(KEY_SOFT_LEFT)) {
            setState(STATE_MENU);
            menuCursor = 1;
        } else if (isKeyPressed(KEY_SOFT_RIGHT)) {
            setState(STATE_PAUSE);
        } else {
            if (soundEnabled) {
                resumeMusic();
            }

            // The world is advanced before anything is drawn, so each frame shows the new
            // positions and removals.
            update();

            renderBackground(g);
            renderEnemies(g);
            drawPlayer(g);
            renderBullets(g);
            drawItems(g);

            // The clip is set back to the full screen before the front layer is drawn over the
            // sprites, and it stays that way for the HUD.
            if (hasBoss) {
                g.setClip(0, 0, 176, 208);
                drawLayer(g, 2);
            }

            drawHud(g);
        }
    }

    /**
     * Each call runs one step, chosen by loadStep, and drawLoading calls it once per frame so the
     * bar can move between steps. Steps 8 to 11 and any value above 12 do nothing.
     */
    private void loadAssets() {
        // load sprites
        switch (loadStep) {
            case 0:
                // player char
                girl = new SpriteSheet("/girl.png", 2, 25, 16);
                superGirl = new SpriteSheet("/supergirl.png", 2, 25, 16);
                itemSprites[0] = new SpriteSheet("/bighp.png", 2, 7, 12);
                itemSprites[1] = new SpriteSheet("/smallhp.png", 2, 5, 9);
                itemSprites[2] = new SpriteSheet("/addshot.png", 2, 8, 8);
                itemSprites[3] = new SpriteSheet("/addfire.png", 2, 8, 8);
                itemSprites[4] = new SpriteSheet("/score.png", 3, 4, 5);
                itemSprites[5] = new SpriteSheet("/addspeed.png", 2, 12, 6);
                itemSprites[6] = new SpriteSheet("/addbomb.png", 2, 11, 9);
                break;
            case 1:
                // small enemies
                enemySprites[0] = new SpriteSheet("/enemy0.png", 2, 5, 6);
                enemySprites[1] = new SpriteSheet("/enemy1.png", 2, 8, 8);
                enemySprites[2] = new SpriteSheet("/enemy2.png", 2, 8, 8);
                enemySprites[3] = new SpriteSheet("/enemy3.png", 2, 13, 15);
                enemySprites[4] = new SpriteSheet("/enemy4.png", 2, 13, 10);
                break;
            case 2:
                // another set of small enemies
                enemySprites[5] = new SpriteSheet("/enemy5.png", 2, 15, 13);
                enemySprites[6] = new SpriteSheet("/enemy6.png", 2, 13, 16);
                enemySprites[7] = new SpriteSheet("/enemy7.png", 2, 15, 16);
                enemySprites[8] = new SpriteSheet("/enemy8.png", 2, 17, 15);
                enemySprites[9] = new SpriteSheet("/enemy9.png", 4, 21, 44);
                break;
            case 3:
                // remaining enemies
                enemySprites[10] = new SpriteSheet("/enemy10.png", 5, 36, 17);
                enemySprites[11] = new SpriteSheet("/enemy11.png", 2, 8, 8);
                enemySprites[12] = new SpriteSheet("/enemy12.png", 4, 19, 20);
                enemySprites[13] = new SpriteSheet("/enemy13.png", 4, 35, 35);
                break;
            case 4:
                shotSprites[0] = new SpriteSheet("/star.png", 2, 6, 6, 12, 12);
                shotSprites[1] = new SpriteSheet("/fire1.png", 2, 15, 3);
                shotSprites[2] = new SpriteSheet("/fire2.png", 2, 15, 3);
                bullet = new SpriteSheet("/bullet10.png", 1, 3, 3);
                blackBall = new SpriteSheet("/blackball.png", 4, 12, 12);
                hpFrame = loadImage("/hpframe.png");
                lifeIcon = loadImage("/life.png");
                break;
            case 5:
                // explosion
                burst = new SpriteSheet("/burst.png", 4, 23, 21);
                hurtImage = loadImage("/hurt.png");
                bomb = new SpriteSheet("/bomb.png", 3, 62, 62);
                bombIcon = loadImage("/havebomb.png");
                break;
            case 6:
                // other stuff
                tree = new SpriteSheet("/tree.png", 1, 81, 0);
                break;
            case 7:
                // Step 7 starts the music rather than loading images.
                playMidi();
                break;
            case 12:
                // finish loading
                initialized = true;
                break;
            default:
                break;
        }
    }

    /**
     * Drops the three layer images so the next loadStage replaces them, and so the old stage's
     * images are not held during the intro.
     */
    private void releaseImages() {
        this.backLayers[2] = null;
        this.backLayers[1] = null;
        this.backLayers[0] = null;
    }

    /**
     * Player shots get update(true) and enemy shots update(false). A shot whose life reaches 0 is
     * cleared and its count lowered, so the early break stays correct. For example, with a count
     * of 3 in slots 0, 4 and 7, the loop stops at slot 7.
     */
    public void updateBullets() {
        byte activeSprites = 0;
        for (int i = 0; i < sprites.length; ++i) {
            if (sprites[i] != null) {
                sprites[i].update(true);

                if (sprites[i].life == 0) {
                    sprites[i] = null;
                    --playerShotCount;
                } else {
                    ++activeSprites;
                }
            }
            if (activeSprites >= playerShotCount) {
                break;
            }
        }

        byte activeParticles = 0;
        for (int i = 0; i < particles.length; ++i) {
            if (particles[i] != null) {
                particles[i].update(false);
                if (particles[i].life == 0) {
                    particles[i] = null;
                    --enemyShotCount;
                } else {
                    ++activeParticles;
                }
            }
            if (activeParticles >= enemyShotCount) {
                break;
            }
        }
    }

    public void updateEnemies() {
        byte count = 0;
        for (int i = 0; i < enemies.length; ++i) {
            if (enemies[i] != null) {
                enemies[i].update();
                if (enemies[i].state == 0) {
                    enemies[i] = null;
                    --enemyCount;

                    // When the last enemy goes and the wave has spawned everything, the next wave
                    // loads. Past the final wave, stageIndex is left equal to levelMap.length,
                    // which the end-of-stage check below uses.
                    if (enemyCount == 0 && !spawning) {
                        ++stageIndex;
                        if (stageIndex < levelMap.length) {
                            loadWave(stageIndex);
                        }
                    }
                } else {
                    ++count;
                }
            }

            if (count >= enemyCount) {
                break;
            }
        }

        if (spawning) {
            // The wave's start delay counts down first. After that, each row spawns when its
            // countdown is 0 and its quota (entry [1]) is not yet met, then reloads the countdown.
            // For example, reload 5 gives one enemy every 6 frames, because the spawn frame and
            // five countdown frames make six.
            if (waveDelay == 0) {
                for (int i = 1; i < waveSize; ++i) {
                    if (waveState[i][0] == 0) {
                        if (waveState[i][2] < levelMap[stageIndex][i][1]) {
                            waveState[i][0] = waveState[i][1];
                            ++waveState[i][2];
                            ++spawnedCount;
                            // The row's entry [0] is passed as the enemy kind and entry [2] as the
                            // second argument; getReloadFrames takes the same two values.
                            addEnemy(levelMap[stageIndex][i][0], levelMap[stageIndex][i][2]);
                        }
                    } else {
                        --waveState[i][0];
                    }
                }

                if (spawnedCount >= totalSpawns) {
                    spawning = false;
                }
            } else {
                --waveDelay;
            }
        }

        // After the final wave, endDelay counts down. Then a player in control (state 4) is
        // switched to state 5, which walks off to the right and ends the stage.
        if (stageIndex == levelMap.length) {
            if (endDelay == 0) {
                if (player.state == 4) {
                    player.state = 5;
                }
            } else {
                --endDelay;
            }
        }
    }

    public void updateItems() {
        byte activeItems = 0;
        for (int i = 0; i < bullets.length; ++i) {
            if (bullets[i] != null) {
                // act advances an item; an item whose life reaches 0 is removed and bulletCount
                // lowered.
                bullets[i].act();
                if (bullets[i].life == 0) {
                    bullets[i] = null;
                    --bulletCount;
                } else {
                    ++activeItems;
                }
            }
            if (activeItems >= bulletCount) {
                break;
            }
        }
    }

    /**
     * Order matters: shots move first, then enemies move and spawn, then the player (input,
     * firing, bomb), then items.
     */
    public void update() {
        updateBullets();
        updateEnemies();
        updatePlayerState();
        updateItems();
    }

    /**
     * stage is 1-based here, so parameter row stage - 1 is used: [0] is the boss flag, and
     * [1]/[2], [3]/[4] and [5]/[6] are the y and speed of the back, middle and front layers. Each
     * layer starts at x = 0.
     */
    private void loadStage() {
        hasBoss = GameData.stageParams[stage - 1][0] == 1;
        backLayers[0] = loadImage("/back" + stage + ".png");
        layerScroll[0][0] = 0;
        layerScroll[0][1] = GameData.stageParams[stage - 1][1];
        layerScroll[0][2] = GameData.stageParams[stage - 1][2];

        backLayers[1] = loadImage("/middle" + stage + ".png");
        layerScroll[1][0] = 0;
        layerScroll[1][1] = GameData.stageParams[stage - 1][3];
        layerScroll[1][2] = GameData.stageParams[stage - 1][4];

        backLayers[2] = loadImage("/front" + stage + ".png");
        layerScroll[2][0] = 0;
        layerScroll[2][1] = GameData.stageParams[stage - 1][5];
        layerScroll[2][2] = GameData.stageParams[stage - 1][6];
    }

    private void resetStage() {
        bonusActive = false;

        // A shield of 40 makes the new player flash for its first 40 frames. State 5 with a
        // nonzero endDelay makes it walk in from x = -20 until it passes x = 60.
        player.shield = 40;
        player.posX = -20;
        player.posY = 80;

        autoFire = false;
        // All live counts are zeroed along with their arrays below, so the early-exit loops start
        // consistent.
        bulletCount = 0;
        enemyCount = 0;
        enemyShotCount = 0;
        playerShotCount = 0;
        stageIndex = 0;
        endDelay = 15;
        player.state = 5;
        bombTime = 0;

        for (int i = 0; i < enemies.length; ++i) {
            enemies[i] = null;
        }

        for (int i = 0; i < particles.length; ++i) {
            particles[i] = null;
        }

        for (int i = 0; i < sprites.length; ++i) {
            sprites[i] = null;
        }

        for (int i = 0; i < bullets.length; ++i) {
            bullets[i] = null;
        }

        // waveState is sized to the longest wave row so that loadWave can fill rows for any wave.
        // It must be built after levelMap and before loadWave.
        levelMap = GameData.loadLevelMap(stage);
        byte maxRowLength = 0;
        for (int i = 0; i < levelMap.length; ++i) {
            if (levelMap[i].length > maxRowLength) {
                maxRowLength = (byte) levelMap[i].length;
            }
        }

        waveState = new byte[maxRowLength][3];

        loadWave(stageIndex);
        loadStage();
    }

    /**
     * Resets the spawn counters for one wave. totalSpawns is the sum of every row's quota, and the
     * start delay comes from header entry [0][0].
     */
    private void loadWave(byte waveToLoad) {
        spawning = true;
        spawnedCount = 0;
        waveSize = (byte) levelMap[waveToLoad].length;
        totalSpawns = 0;

        for (int i = 1; i < waveSize; ++i) {
            totalSpawns += levelMap[waveToLoad][i][1];
        }

        waveDelay = (short) levelMap[waveToLoad][0][0];

        for (int i = 1; i < waveSize; ++i) {
            // An optional fourth entry delays that row's first spawn by ten frames per unit; for
            // example, 4 sets the countdown to 40. Rows without it are ready as soon as the wave
            // delay ends.
            if (levelMap[waveToLoad][i].length == 4) {
                waveState[i][0] = (byte) (levelMap[waveToLoad][i][3] * 10);
            } else {
                waveState[i][0] = 0;
            }

            waveState[i][1] = getReloadFrames(levelMap[waveToLoad][i][2], levelMap[waveToLoad][i][0]);
            waveState[i][2] = 0;
        }
    }

    public void updateGame() {
        if (player.state == 4) {
            // Key 5 and OK flip autoFire. Mode 10 is kept; any other mode becomes 1.
            if (isKeyPressed((byte) 5) || isKeyPressed(KEY_OK)) {
                autoFire = !autoFire;
                if (player.mode != 10) {
                    player.mode = 1;
                }
            }

            // A bomb needs none already running and at least one in stock. bombTime 8 is its
            // length in frames.
            if (isKeyPressed((byte) 9) && (bombTime == 0) && (bombs > 0)) {
                bombTime = 8;
                --bombs;
            }
        }
    }

    /**
     * Each frame sets the full-screen clip and the font, then draws the current state. An
     * exception ends that frame quietly, and finally clears keyState even then, so key input lasts
     * one frame. The help state is called without the Graphics.
     */
    public void paint(Graphics g) {
        try {
            g.setClip(0, 0, 176, 208);
            g.setFont(font);
            switch (getCurrentState()) {
                case STATE_LOADING:
                    drawLoading(g);
                    break;
                case STATE_SPLASH:
                    drawIntro(g);
                    break;
                case STATE_MENU:
                    drawMenu(g);
                    break;
                case STATE_PLAY:
                    drawPlaying(g);
                    break;
                case 6:
                    drawBackdrop(g);
                    break;
                case STATE_STAGE_INTRO:
                    drawStageIntro(g);
                    break;
                case STATE_OPTIONS:
                    drawOptions(g);
                    break;
                case STATE_HELP:
                    showHelp();
                    break;
                case STATE_COVER:
                    drawCover(g);
                    break;
                case STATE_WIN:
                    drawWin(g);
                    break;
                case STATE_FADE:
                    drawFade(g);
                    break;
                case STATE_RANKING:
                    drawRanking(g);
                    break;
                case STATE_NAME_ENTRY:
                    drawNameEntry(g);
                    break;
                case STATE_GAME_OVER:
                    drawGameOver(g);
                    break;
                case STATE_PAUSE:
                    drawPause(g);
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
            return;
        } finally {
            keyState = 0;
        }
    }

    public void updatePlayerState() {
        // tick is the fire cooldown and shield the flashing time; both fall by one per frame down
        // to 0.
        if (player.tick > 0)
            --player.tick;

        if (player.shield > 0)
            --player.shield;

        switch (player.state) {
            case 0:
                // A dead player waits deathTimer frames before a life is taken.
                --player.deathTimer; // state transition timer

                if (player.deathTimer == 0) {
                    // At 0 lives the game-over screen starts; otherwise a fresh player object
                    // enters from x = -20.
                    --lives;
                    if (lives == 0) {
                        startTransition(STATE_GAME_OVER);
                        menuCursor = 0;
                    } else {
                        player = new Enemy(-20, 80);
                    }
                }
                break;
            case 4:
                // Each bound is checked before the move, so the player can pass it by up to
                // velocityX pixels. The ranges are about y 30 to 183 and x 10 to 166.
                if (isKeyPressed(KEY_UP)) {
                    if (player.posY > 30)
                        player.posY -= player.velocityX;
                }

                if (isKeyPressed(KEY_DOWN)) {
                    if (player.posY < 183)
                        player.posY += player.velocityX;
                }

                if (isKeyPressed(KEY_LEFT)) {
                    if (player.posX > 10)
                        player.posX -= player.velocityX;
                }

                if (isKeyPressed(KEY_RIGHT)) {
                    if (player.posX < 166)
                        player.posX += player.velocityX;
                }

                // autoFire is flipped by keys in updateGame. While it is set, fire() runs
                // whenever tick reaches 0, and tick is reloaded from burstCount, so it repeats
                // every burstCount frames.
                if (autoFire) {
                    if (player.tick == 0) {
                        player.fire();
                        player.tick = player.burstCount;
                    }
                }

                // clearEnemyBullets also lowers bombTime, so a bomb set to 8 lasts 8 frames.
                if (bombTime > 0) {
                    clearEnemyBullets();
                }

                break;
            case 5:
                // While walking in or out, a running bomb is simply counted down here, and
                // autoFire is switched off.
                if (bombTime > 0) {
                    --bombTime;
                }

                if (autoFire) {
                    autoFire = false;
                }

                player.posX += player.velocityX;
                // endDelay is nonzero at stage start (resetStage sets 15), so the player takes
                // control once past x = 60. It is zero only after the last wave, when the player
                // walks out past 176 + 2 * radius. Then the next stage intro starts, or the win
                // screen after the last stage.
                if (endDelay == 0) {
                    if (player.posX > 176 + player.radius * 2) {
                        startTransition(stage < GameData.stageCount ? STATE_STAGE_INTRO : STATE_WIN);
                    }
                } else {
                    if (player.posX > 60) {
                        player.state = 4;
                    }
                }

                break;
            default:
                break;
        }
    }

    /**
     * One bomb frame: it lowers bombTime, deals 5 damage to every enemy in state 1, and removes
     * every enemy shot. The shot count is set to 0 afterwards, so it stays in line with the
     * emptied array.
     */
    public void clearEnemyBullets() {
        --bombTime;

        byte count = 0;
        for (int i = 0; i < enemies.length; ++i) {
            if (enemies[i] != null) {
                if (enemies[i].state == 1) {
                    GameCanvas.damageEnemy(enemies[i], (byte) 5);
                }

                ++count;
            }

            if (count >= enemyCount) {
                break;
            }
        }

        byte particleCount = 0;
        for (int i = 0; i < particles.length; ++i) {
            if (particles[i] != null) {
                particles[i] = null;
                ++particleCount;
            }

            if (particleCount >= enemyShotCount) {
                break;
            }
        }

        enemyShotCount = 0;
    }

    private void drawWin(Graphics g) {
        // Works like the game-over screen, using the win picture, with the ranking line at y = 170
        // and the same 15-frame wait before a key returns to name entry or the menu.
        if (idleTicks == 15) {
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, 176, 208);
            g.drawImage(loadImage("/win.png"), 0, 0, Graphics.TOP | Graphics.LEFT);

            if (score > scores[4]) {
                g.setColor(0, 255, 0);
                g.drawString("您的成绩进入了排行榜", 88, 170, Graphics.TOP | Graphics.HCENTER);
            } else {
                g.setColor(255, 255, 0);
                g.drawString("您的成绩未能进入排行榜", 88, 170, Graphics.TOP | Graphics.HCENTER);
            }
        }

        if (idleTicks > 0) {
            --idleTicks;
        }

        if (idleTicks == 0 && keyState != 0) {
            stage = 0;
            if (score > scores[4]) {
                setState(STATE_NAME_ENTRY);
            } else {
                setState(STATE_MENU);
            }

            menuCursor = 0;
            idleTicks = 15;
        } else {
            if (idleTicks == 1) {
                g.setColor(255, 0, 0);
                g.drawString(GameData.getText(6), 88, 190, Graphics.TOP | Graphics.HCENTER);
            }
        }
    }

    /**
     * Its health and lives reflect the update run earlier in drawPlaying, since drawHud comes
     * last.
     */
    public void drawHud(Graphics g) {
        // The bar uses 3 pixels per health point. hpTrail trails behind: when health drops from
        // 10 to 8, 24 pixels stay bright and a 6-pixel dark strip shrinks by one pixel per frame.
        int currentHp = player.health * 3;

        g.setClip(0, 0, 176, 208);
        g.setColor(255, 161, 175);
        g.fillRect(37, 8, currentHp, 2);
        g.setColor(255, 0, 39);
        g.fillRect(37, 10, currentHp, 3);
        g.setColor(197, 8, 37);
        g.fillRect(37, 13, currentHp, 2);

        // hpTrail only ever shrinks here, one pixel per frame, until it meets the current bar.
        if (hpTrail > player.health * 3) {
            g.setColor(179, 6, 26);
            g.fillRect(37 + currentHp, 8, hpTrail - currentHp, 2);

            g.setColor(132, 8, 10);
            g.fillRect(37 + currentHp, 10, hpTrail - currentHp, 3);

            g.setColor(95, 0, 0);
            g.fillRect(37 + currentHp, 13, hpTrail - currentHp, 2);

            hpTrail--;
        }

        g.drawImage(hpFrame, hpFrameX, hpFrameY, Graphics.TOP | Graphics.LEFT);
        g.drawImage(lifeIcon, 3, 5, Graphics.TOP | Graphics.LEFT);
        g.setColor(255, 255, 255);
        // The count shown is lives - 1, the lives left besides the current one, and never below 0.
        g.drawString((lives > 0 ? (lives - 1) : 0) + "", 25, 5, Graphics.TOP | Graphics.LEFT);
        g.drawString(score + "", 166, 5, Graphics.TOP | Graphics.RIGHT);
        // Bomb icons are spaced 18 pixels apart along the bottom, and the break after i = 8 limits
        // them to nine.
        for (int i = 0; i < bombs; ++i) {
            g.drawImage(bombIcon, 5 + i * 18, 205, Graphics.LEFT | Graphics.BOTTOM);
            if (i >= 8) {
                break;
            }
        }
    }
}
