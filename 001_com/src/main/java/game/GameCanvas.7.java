/*
 * Runs one collision pass between the player and the map objects and applies the results to score,
 * tiles, health and pickups. Each enabled bullets slot is tested against the player's body,
 * sub-hitbox and sub-sprites. A hit either removes the object for points, or sets its phase to 6
 * and rewrites the tiles around its cell from map.baseTiles, guided by map.costs and 99 tiles
 * already present. Such hits raise hitCount on a bonus or coin item chosen by type and getPoints,
 * which makes that item collectable. Boss, bonus and coin checks follow the slot loop, so an item
 * unlocked now can be collected in the same call.
 */
package game;

import com.dralatec.map.MapState;
import javax.microedition.lcdui.Canvas;

public class GameCanvas extends Canvas implements Runnable {
    /**
     * Actor tested against every object; its state, invincible flag, subSprites and spriteKind
     * decide which of the hit rules below apply.
     */
    private Actor player;

    /**
     * Amount passed to player.applyHeal on boss contact. It persists between calls, so a boss type
     * other than 75 or 76 reuses whatever was last stored, including the 2 written by a coin
     * pickup in an earlier call.
     */
    private int healAmount;
    /**
     * Object slots indexed in step with map.enemies. A slot is only read where map.enemies[i] is
     * true, so this array must reach every such index.
     */
    private Enemy[] bullets;

    public long startTime;
    /**
     * Set to true on every body-contact removal, boss contact and item pickup in updateSprites;
     * this method never clears it.
     */
    private boolean changed;
    /**
     * Reset to 0 in exactly the places where changed is set to true.
     */
    private int animStep;
    /**
     * Shared grid state: tiles is the live grid rewritten here, baseTiles holds the values copied
     * back into it, and costs holds the per-cell values tested against the 80..93 band. All three
     * are indexed as row * mapWidth + column.
     */
    public MapState map;
    /**
     * Items addressed by a type 90 object's getPoints(); an item cannot be collected while its
     * hitCount is still 0.
     */
    private Enemy[] bonusItems;
    /**
     * Items addressed by a type 91 object's getPoints(), with the same hitCount rule as
     * bonusItems.
     */
    private Enemy[] coinItems;
    /**
     * Flags set when a bonus item is taken, indexed either by bonusIds[i] or, on flagged maps, by
     * the first MapState.cellNeighbors entry for the current world and level.
     */
    private boolean[] collected;
    /**
     * Parallel to bonusItems: bonusIds[i] is the collected index used for bonusItems[i] when
     * map.flagged is false.
     */
    private int[] bonusIds;
    /**
     * Running total raised by getScoreValue() of each object removed by body contact; a removed
     * object cannot add again, because alive is false afterwards.
     */
    private int score2;
    /**
     * Together with world, selects the MapState.cellNeighbors row used for flagged maps.
     */
    public int level;
    public int world;
    /**
     * Single object checked after the slot loop; touching it heals the player once and clears
     * alive, so it cannot heal again.
     */
    private Enemy boss;
    /**
     * Read here only to size the sub-sprite loop: entry 1 for spriteKind 4 and entry 3 for
     * spriteKind 3, each plus one.
     */
    public static byte[] difficulty;

    /**
     * Handles every enabled slot in three stages: body contact, then sub-hitbox or sub-sprite
     * contact, then damage to the player. After the loop come the boss and the item pickups. A
     * slot is skipped when its enable flag is false or its alive flag is already false at loop
     * entry. Body contact can clear alive partway through an iteration, yet the later checks in
     * that same iteration still run against the object.
     */
    private void updateSprites() {
        for (int i = 0; i < this.map.enemies.length; i++) {
            // The && short-circuit means bullets[i] is dereferenced only for enabled slots, so
            // disabled slots may hold null.
            if (this.map.enemies[i] && this.bullets[i].alive) {
                // Body contact removes only plain objects. Dying and effect-type objects are left
                // to the sub-hitbox branch and the player-damage checks further down.
                if (this.player.collidesWith(this.bullets[i]) && !this.bullets[i].isDying() && !this.bullets[i].isEffectType()) {
                    this.bullets[i].alive = false;
                    this.changed = true;
                    this.animStep = 0;
                    this.score2 += this.bullets[i].getScoreValue();
                }
                // The sub-hitbox test excludes the sub-sprite branch: sub-sprites are checked only
                // when the player's own sub-hitbox misses the object.
                if (this.player.collidesWithSub(this.bullets[i])) {
                    // A plain object touching the sub-hitbox does nothing here; only dying or
                    // effect-type objects are ended and cleared from the grid.
                    if (this.bullets[i].isDying() || this.bullets[i].isEffectType()) {
                        // Phase 6 is set before the rewrite, and the rewrite reads the object's
                        // current x and y, so those must still hold its position at this point.
                        this.bullets[i].setPhase((byte) 6);
                        // Rebuild the map tiles around the object's cell
                        int tIdx = this.bullets[i].y / this.map.tileHeight * this.map.mapWidth + this.bullets[i].x / this.map.tileWidth;
                        // The row just above, at this column and the one to its left, is always
                        // restored from baseTiles before any neighbour is examined.
                        this.map.tiles[tIdx - this.map.mapWidth] = this.map.baseTiles[tIdx - this.map.mapWidth];
                        this.map.tiles[tIdx - this.map.mapWidth - 1] = this.map.baseTiles[tIdx - this.map.mapWidth - 1];
                        // The lower half depends on the cell two rows below. If its cost is in the
                        // 80..93 band and its tile is 99, both own cells become 1 and the outer
                        // columns are patched. If it is in the band without a 99, the two own
                        // cells are chosen from the diagonal neighbours. Outside the band, both
                        // own cells simply take their base values.
                        if (this.map.costs[tIdx + this.map.mapWidth * 2] >= 80 && this.map.costs[tIdx + this.map.mapWidth * 2] <= 93) {
                            if (this.map.tiles[tIdx + this.map.mapWidth * 2] == 99) {
                                // Example with mapWidth 20 and tIdx 82: cell 122 is an in-band 99,
                                // so cells 82 and 81 are both set to 1.
                                this.map.tiles[tIdx] = 1;
                                this.map.tiles[tIdx - 1] = 1;
                                // The left outer cell tIdx-2 is left unchanged when it is an
                                // in-band 99 itself, or when the cell two rows below it
                                // (tIdx+2*mapWidth-2) is an in-band 99. Otherwise it becomes 98 if
                                // both it and that lower cell are in the band. In every remaining
                                // case it takes its baseTiles value, and a base of -1 is replaced
                                // by 98.
                                if (this.map.costs[tIdx - 2] >= 80 && this.map.costs[tIdx - 2] <= 93) {
                                    if (this.map.tiles[tIdx - 2] != 99) {
                                        if (this.map.costs[tIdx + this.map.mapWidth * 2 - 2] >= 80 && this.map.costs[tIdx + this.map.mapWidth * 2 - 2] <= 93) {
                                            if (this.map.tiles[tIdx + this.map.mapWidth * 2 - 2] != 99) {
                                                this.map.tiles[tIdx - 2] = 98;
                                            }
                                        } else if (this.map.baseTiles[tIdx - 2] == -1) {
                                            this.map.tiles[tIdx - 2] = 98;
                                        } else {
                                            this.map.tiles[tIdx - 2] = this.map.baseTiles[tIdx - 2];
                                        }
                                    }
                                } else if (this.map.costs[tIdx + this.map.mapWidth * 2 - 2] >= 80 && this.map.costs[tIdx + this.map.mapWidth * 2 - 2] <= 93) {
                                    if (this.map.tiles[tIdx + this.map.mapWidth * 2 - 2] != 99) {
                                        if (this.map.baseTiles[tIdx - 2] == -1) {
                                            this.map.tiles[tIdx - 2] = 98;
                                        } else {
                                            this.map.tiles[tIdx - 2] = this.map.baseTiles[tIdx - 2];
                                        }
                                    }
                                } else if (this.map.baseTiles[tIdx - 2] == -1) {
                                    this.map.tiles[tIdx - 2] = 98;
                                } else {
                                    this.map.tiles[tIdx - 2] = this.map.baseTiles[tIdx - 2];
                                }
                                // The right side follows the same rule as the left. It tests
                                // tIdx+2 and tIdx+2*mapWidth+2 but writes tIdx+1, and it uses 97
                                // where the left side uses 98. Example: tIdx+2 is out of band, its
                                // lower cell is in band with no 99, and the base at tIdx+1 is -1,
                                // so tIdx+1 becomes 97.
                                if (this.map.costs[tIdx + 2] >= 80 && this.map.costs[tIdx + 2] <= 93) {
                                    if (this.map.tiles[tIdx + 2] != 99) {
                                        if (this.map.costs[tIdx + this.map.mapWidth * 2 + 2] >= 80 && this.map.costs[tIdx + this.map.mapWidth * 2 + 2] <= 93) {
                                            if (this.map.tiles[tIdx + this.map.mapWidth * 2 + 2] != 99) {
                                                this.map.tiles[tIdx + 1] = 97;
                                            }
                                        } else if (this.map.baseTiles[tIdx + 1] == -1) {
                                            this.map.tiles[tIdx + 1] = 97;
                                        } else {
                                            this.map.tiles[tIdx + 1] = this.map.baseTiles[tIdx + 1];
                                        }
                                    }
                                } else if (this.map.costs[tIdx + this.map.mapWidth * 2 + 2] >= 80 && this.map.costs[tIdx + this.map.mapWidth * 2 + 2] <= 93) {
                                    if (this.map.tiles[tIdx + this.map.mapWidth * 2 + 2] != 99) {
                                        if (this.map.baseTiles[tIdx + 1] == -1) {
                                            this.map.tiles[tIdx + 1] = 97;
                                        } else {
                                            this.map.tiles[tIdx + 1] = this.map.baseTiles[tIdx + 1];
                                        }
                                    }
                                } else if (this.map.baseTiles[tIdx + 1] == -1) {
                                    this.map.tiles[tIdx + 1] = 97;
                                } else {
                                    this.map.tiles[tIdx + 1] = this.map.baseTiles[tIdx + 1];
                                }
                            } else {
                                // Cell tIdx-1 becomes -1 when tIdx-2 is an in-band 99. Failing
                                // that, if the cell two rows below tIdx-2 is in the band, tIdx-1
                                // becomes 97 when that cell holds 99 and -1 when it does not.
                                // Otherwise tIdx-1 takes its base value.
                                if (this.map.costs[tIdx - 2] >= 80 && this.map.costs[tIdx - 2] <= 93) {
                                    if (this.map.tiles[tIdx - 2] == 99) {
                                        this.map.tiles[tIdx - 1] = -1;
                                    } else if (this.map.costs[tIdx + this.map.mapWidth * 2 - 2] >= 80 && this.map.costs[tIdx + this.map.mapWidth * 2 - 2] <= 93) {
                                        if (this.map.tiles[tIdx + this.map.mapWidth * 2 - 2] == 99) {
                                            this.map.tiles[tIdx - 1] = 97;
                                        } else {
                                            this.map.tiles[tIdx - 1] = -1;
                                        }
                                    } else {
                                        this.map.tiles[tIdx - 1] = this.map.baseTiles[tIdx - 1];
                                    }
                                } else if (this.map.costs[tIdx + this.map.mapWidth * 2 - 2] >= 80 && this.map.costs[tIdx + this.map.mapWidth * 2 - 2] <= 93) {
                                    if (this.map.tiles[tIdx + this.map.mapWidth * 2 - 2] == 99) {
                                        this.map.tiles[tIdx - 1] = 97;
                                    } else {
                                        this.map.tiles[tIdx - 1] = -1;
                                    }
                                } else {
                                    this.map.tiles[tIdx - 1] = this.map.baseTiles[tIdx - 1];
                                }
                                // Cell tIdx mirrors the rule for tIdx-1 using tIdx+2 and
                                // tIdx+2*mapWidth+2, with 98 in place of 97. Example: tIdx+2 is
                                // out of band and the lower-right cell is in band holding 99, so
                                // tIdx becomes 98.
                                if (this.map.costs[tIdx + 2] >= 80 && this.map.costs[tIdx + 2] <= 93) {
                                    if (this.map.tiles[tIdx + 2] == 99) {
                                        this.map.tiles[tIdx] = -1;
                                    } else if (this.map.costs[tIdx + this.map.mapWidth * 2 + 2] >= 80 && this.map.costs[tIdx + this.map.mapWidth * 2 + 2] <= 93) {
                                        if (this.map.tiles[tIdx + this.map.mapWidth * 2 + 2] == 99) {
                                            this.map.tiles[tIdx] = 98;
                                        } else {
                                            this.map.tiles[tIdx] = -1;
                                        }
                                    } else {
                                        this.map.tiles[tIdx] = this.map.baseTiles[tIdx];
                                    }
                                } else if (this.map.costs[tIdx + this.map.mapWidth * 2 + 2] >= 80 && this.map.costs[tIdx + this.map.mapWidth * 2 + 2] <= 93) {
                                    if (this.map.tiles[tIdx + this.map.mapWidth * 2 + 2] == 99) {
                                        this.map.tiles[tIdx] = 98;
                                    } else {
                                        this.map.tiles[tIdx] = -1;
                                    }
                                } else {
                                    this.map.tiles[tIdx] = this.map.baseTiles[tIdx];
                                }
                            }
                        } else {
                            // With the cell two rows below outside the band, only the two own
                            // cells are restored, and the outer columns tIdx-2 and tIdx+1 keep
                            // their current tiles.
                            this.map.tiles[tIdx] = this.map.baseTiles[tIdx];
                            this.map.tiles[tIdx - 1] = this.map.baseTiles[tIdx - 1];
                        }
                        // The upper half runs unless the cell two rows above (tIdx-2*mapWidth) is
                        // an in-band 99. The else branch repeats the same steps, so that cell's
                        // band membership matters only together with a 99 tile.
                        if (this.map.costs[tIdx - this.map.mapWidth * 2] >= 80 && this.map.costs[tIdx - this.map.mapWidth * 2] <= 93) {
                            if (this.map.tiles[tIdx - this.map.mapWidth * 2] != 99) {
                                // Left pair in the row two above. If tIdx-2 is an in-band 99, only
                                // tIdx-2*mapWidth-1 changes: it takes its base value when
                                // tIdx-2*mapWidth-2 is also an in-band 99, and becomes 97
                                // otherwise. If tIdx-2 is not an in-band 99, tIdx-2*mapWidth-1
                                // takes its base, and so does tIdx-2*mapWidth-2, unless that cell
                                // is an in-band 99, which is kept.
                                if (this.map.costs[tIdx - 2] >= 80 && this.map.costs[tIdx - 2] <= 93) {
                                    if (this.map.tiles[tIdx - 2] == 99) {
                                        if (this.map.costs[tIdx - this.map.mapWidth * 2 - 2] >= 80 && this.map.costs[tIdx - this.map.mapWidth * 2 - 2] <= 93) {
                                            if (this.map.tiles[tIdx - this.map.mapWidth * 2 - 2] == 99) {
                                                this.map.tiles[tIdx - this.map.mapWidth * 2 - 1] = this.map.baseTiles[tIdx - this.map.mapWidth * 2 - 1];
                                            } else {
                                                this.map.tiles[tIdx - this.map.mapWidth * 2 - 1] = 97;
                                            }
                                        } else {
                                            this.map.tiles[tIdx - this.map.mapWidth * 2 - 1] = 97;
                                        }
                                    } else {
                                        this.map.tiles[tIdx - this.map.mapWidth * 2 - 1] = this.map.baseTiles[tIdx - this.map.mapWidth * 2 - 1];
                                        if (this.map.costs[tIdx - this.map.mapWidth * 2 - 2] >= 80 && this.map.costs[tIdx - this.map.mapWidth * 2 - 2] <= 93) {
                                            if (this.map.tiles[tIdx - this.map.mapWidth * 2 - 2] != 99) {
                                                this.map.tiles[tIdx - this.map.mapWidth * 2 - 2] = this.map.baseTiles[tIdx - this.map.mapWidth * 2 - 2];
                                            }
                                        } else {
                                            this.map.tiles[tIdx - this.map.mapWidth * 2 - 2] = this.map.baseTiles[tIdx - this.map.mapWidth * 2 - 2];
                                        }
                                    }
                                } else {
                                    this.map.tiles[tIdx - this.map.mapWidth * 2 - 1] = this.map.baseTiles[tIdx - this.map.mapWidth * 2 - 1];
                                    if (this.map.costs[tIdx - this.map.mapWidth * 2 - 2] >= 80 && this.map.costs[tIdx - this.map.mapWidth * 2 - 2] <= 93) {
                                        if (this.map.tiles[tIdx - this.map.mapWidth * 2 - 2] != 99) {
                                            this.map.tiles[tIdx - this.map.mapWidth * 2 - 2] = this.map.baseTiles[tIdx - this.map.mapWidth * 2 - 2];
                                        }
                                    } else {
                                        this.map.tiles[tIdx - this.map.mapWidth * 2 - 2] = this.map.baseTiles[tIdx - this.map.mapWidth * 2 - 2];
                                    }
                                }
                                // The right pair mirrors the left. An in-band 99 at tIdx+2 sets
                                // tIdx-2*mapWidth to its base or to 98, depending on whether
                                // tIdx-2*mapWidth+2 is an in-band 99. Otherwise tIdx-2*mapWidth
                                // takes its base, and tIdx-2*mapWidth+1 does too, unless
                                // tIdx-2*mapWidth+2 is an in-band 99. Here the kept 99 is tested
                                // one column beyond the cell that is written.
                                if (this.map.costs[tIdx + 2] >= 80 && this.map.costs[tIdx + 2] <= 93) {
                                    if (this.map.tiles[tIdx + 2] == 99) {
                                        if (this.map.costs[tIdx - this.map.mapWidth * 2 + 2] >= 80 && this.map.costs[tIdx - this.map.mapWidth * 2 + 2] <= 93) {
                                            if (this.map.tiles[tIdx - this.map.mapWidth * 2 + 2] == 99) {
                                                this.map.tiles[tIdx - this.map.mapWidth * 2] = this.map.baseTiles[tIdx - this.map.mapWidth * 2];
                                            } else {
                                                this.map.tiles[tIdx - this.map.mapWidth * 2] = 98;
                                            }
                                        } else {
                                            this.map.tiles[tIdx - this.map.mapWidth * 2] = 98;
                                        }
                                    } else {
                                        this.map.tiles[tIdx - this.map.mapWidth * 2] = this.map.baseTiles[tIdx - this.map.mapWidth * 2];
                                        if (this.map.costs[tIdx - this.map.mapWidth * 2 + 2] >= 80 && this.map.costs[tIdx - this.map.mapWidth * 2 + 2] <= 93) {
                                            if (this.map.tiles[tIdx - this.map.mapWidth * 2 + 2] != 99) {
                                                this.map.tiles[tIdx - this.map.mapWidth * 2 + 1] = this.map.baseTiles[tIdx - this.map.mapWidth * 2 + 1];
                                            }
                                        } else {
                                            this.map.tiles[tIdx - this.map.mapWidth * 2 + 1] = this.map.baseTiles[tIdx - this.map.mapWidth * 2 + 1];
                                        }
                                    }
                                } else {
                                    this.map.tiles[tIdx - this.map.mapWidth * 2] = this.map.baseTiles[tIdx - this.map.mapWidth * 2];
                                    if (this.map.costs[tIdx - this.map.mapWidth * 2 + 2] >= 80 && this.map.costs[tIdx - this.map.mapWidth * 2 + 2] <= 93) {
                                        if (this.map.tiles[tIdx - this.map.mapWidth * 2 + 2] != 99) {
                                            this.map.tiles[tIdx - this.map.mapWidth * 2 + 1] = this.map.baseTiles[tIdx - this.map.mapWidth * 2 + 1];
                                        }
                                    } else {
                                        this.map.tiles[tIdx - this.map.mapWidth * 2 + 1] = this.map.baseTiles[tIdx - this.map.mapWidth * 2 + 1];
                                    }
                                }
                            }
                        } else {
                            // Reached when the cell two rows above is outside the band; the left
                            // and right rewrites are identical to the branch above and must be
                            // kept in step with it.
                            if (this.map.costs[tIdx - 2] >= 80 && this.map.costs[tIdx - 2] <= 93) {
                                if (this.map.tiles[tIdx - 2] == 99) {
                                    if (this.map.costs[tIdx - this.map.mapWidth * 2 - 2] >= 80 && this.map.costs[tIdx - this.map.mapWidth * 2 - 2] <= 93) {
                                        if (this.map.tiles[tIdx - this.map.mapWidth * 2 - 2] == 99) {
                                            this.map.tiles[tIdx - this.map.mapWidth * 2 - 1] = this.map.baseTiles[tIdx - this.map.mapWidth * 2 - 1];
                                        } else {
                                            this.map.tiles[tIdx - this.map.mapWidth * 2 - 1] = 97;
                                        }
                                    } else {
                                        this.map.tiles[tIdx - this.map.mapWidth * 2 - 1] = 97;
                                    }
                                } else {
                                    this.map.tiles[tIdx - this.map.mapWidth * 2 - 1] = this.map.baseTiles[tIdx - this.map.mapWidth * 2 - 1];
                                    if (this.map.costs[tIdx - this.map.mapWidth * 2 - 2] >= 80 && this.map.costs[tIdx - this.map.mapWidth * 2 - 2] <= 93) {
                                        if (this.map.tiles[tIdx - this.map.mapWidth * 2 - 2] != 99) {
                                            this.map.tiles[tIdx - this.map.mapWidth * 2 - 2] = this.map.baseTiles[tIdx - this.map.mapWidth * 2 - 2];
                                        }
                                    } else {
                                        this.map.tiles[tIdx - this.map.mapWidth * 2 - 2] = this.map.baseTiles[tIdx - this.map.mapWidth * 2 - 2];
                                    }
                                }
                            } else {
                                this.map.tiles[tIdx - this.map.mapWidth * 2 - 1] = this.map.baseTiles[tIdx - this.map.mapWidth * 2 - 1];
                                if (this.map.costs[tIdx - this.map.mapWidth * 2 - 2] >= 80 && this.map.costs[tIdx - this.map.mapWidth * 2 - 2] <= 93) {
                                    if (this.map.tiles[tIdx - this.map.mapWidth * 2 - 2] != 99) {
                                        this.map.tiles[tIdx - this.map.mapWidth * 2 - 2] = this.map.baseTiles[tIdx - this.map.mapWidth * 2 - 2];
                                    }
                                } else {
                                    this.map.tiles[tIdx - this.map.mapWidth * 2 - 2] = this.map.baseTiles[tIdx - this.map.mapWidth * 2 - 2];
                                }
                            }
                            if (this.map.costs[tIdx + 2] >= 80 && this.map.costs[tIdx + 2] <= 93) {
                                if (this.map.tiles[tIdx + 2] == 99) {
                                    if (this.map.costs[tIdx - this.map.mapWidth * 2 + 2] >= 80 && this.map.costs[tIdx - this.map.mapWidth * 2 + 2] <= 93) {
                                        if (this.map.tiles[tIdx - this.map.mapWidth * 2 + 2] == 99) {
                                            this.map.tiles[tIdx - this.map.mapWidth * 2] = this.map.baseTiles[tIdx - this.map.mapWidth * 2];
                                        } else {
                                            this.map.tiles[tIdx - this.map.mapWidth * 2] = 98;
                                        }
                                    } else {
                                        this.map.tiles[tIdx - this.map.mapWidth * 2] = 98;
                                    }
                                } else {
                                    this.map.tiles[tIdx - this.map.mapWidth * 2] = this.map.baseTiles[tIdx - this.map.mapWidth * 2];
                                    if (this.map.costs[tIdx - this.map.mapWidth * 2 + 2] >= 80 && this.map.costs[tIdx - this.map.mapWidth * 2 + 2] <= 93) {
                                        if (this.map.tiles[tIdx - this.map.mapWidth * 2 + 2] != 99) {
                                            this.map.tiles[tIdx - this.map.mapWidth * 2 + 1] = this.map.baseTiles[tIdx - this.map.mapWidth * 2 + 1];
                                        }
                                    } else {
                                        this.map.tiles[tIdx - this.map.mapWidth * 2 + 1] = this.map.baseTiles[tIdx - this.map.mapWidth * 2 + 1];
                                    }
                                }
                            } else {
                                this.map.tiles[tIdx - this.map.mapWidth * 2] = this.map.baseTiles[tIdx - this.map.mapWidth * 2];
                                if (this.map.costs[tIdx - this.map.mapWidth * 2 + 2] >= 80 && this.map.costs[tIdx - this.map.mapWidth * 2 + 2] <= 93) {
                                    if (this.map.tiles[tIdx - this.map.mapWidth * 2 + 2] != 99) {
                                        this.map.tiles[tIdx - this.map.mapWidth * 2 + 1] = this.map.baseTiles[tIdx - this.map.mapWidth * 2 + 1];
                                    }
                                } else {
                                    this.map.tiles[tIdx - this.map.mapWidth * 2 + 1] = this.map.baseTiles[tIdx - this.map.mapWidth * 2 + 1];
                                }
                            }
                        }
                        // Only effect-type objects unlock items here. A dying object reaching this
                        // branch changes its phase and the tiles but credits nothing. hitCount
                        // goes from 0 to 1 once and is never raised further.
                        if (this.bullets[i].isEffectType()) {
                            if (this.bullets[i].hitCount == 0) {
                                this.bullets[i].hitCount++;
                            }
                            // Type 90 selects bonusItems and type 91 selects coinItems, both
                            // indexed by getPoints(). The index is checked against the array
                            // length, and only a live item whose hitCount is still 0 is raised;
                            // that raise is what lets the pickup loops below accept it.
                            switch (this.bullets[i].getType()) {
                                case 90:
                                    if (this.bonusItems != null && this.bullets[i].getPoints() < this.bonusItems.length && this.bonusItems[this.bullets[i].getPoints()] != null
                                            && this.bonusItems[this.bullets[i].getPoints()].alive && this.bonusItems[this.bullets[i].getPoints()].hitCount == 0) {
                                        this.bonusItems[this.bullets[i].getPoints()].hitCount++;
                                    }
                                    break;
                                case 91:
                                    if (this.coinItems != null && this.bullets[i].getPoints() < this.coinItems.length && this.coinItems[this.bullets[i].getPoints()] != null
                                            && this.coinItems[this.bullets[i].getPoints()].alive && this.coinItems[this.bullets[i].getPoints()].hitCount == 0) {
                                        this.coinItems[this.bullets[i].getPoints()].hitCount++;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                } else if (this.player.subSprites != null && (this.bullets[i].isEffectType() || this.bullets[i].isDying())) {
                    // Reached only when the player's sub-hitbox missed and the player has
                    // subSprites. The loop bound comes from spriteKind: 4 uses difficulty[1]+1, 3
                    // uses difficulty[3]+1, and any other kind gives 0, so the loop is skipped.
                    // Example: spriteKind 3 with difficulty[3] = 2 checks sub-sprites 0, 1 and 2,
                    // so subSprites must hold at least that many entries.
                    for (int j = 0; j < (this.player.spriteKind == 4 ? difficulty[1] + 1 : this.player.spriteKind == 3 ? difficulty[3] + 1 : 0); j++) {
                        // A sub-sprite counts only if it is present, alive and overlapping, and
                        // sub-sprites ignore objects of kind 6 entirely.
                        if (this.player.subSprites[j] != null && this.player.subSprites[j].collidesWithSub(this.bullets[i]) && this.bullets[i].kind != 6 && this.player.subSprites[j].alive) {
                            // Stores the hit point in the first of four free slots, 10 to the
                            // right of and 10 above the sub-sprite. This method only ever marks
                            // slots as used, so once all four are taken, later hit points are
                            // dropped.
                            for (int k = 0; k < 4; k++) {
                                if (!this.bullets[i].slotUsed[k]) {
                                    this.bullets[i].slotUsed[k] = true;
                                    this.bullets[i].slotOffset[k][0] = this.player.subSprites[j].x + 10;
                                    this.bullets[i].slotOffset[k][1] = this.player.subSprites[j].y - 10;
                                    break;
                                }
                            }
                            // For spriteKind 4, a dying object only knocks out the sub-sprite and
                            // ends the sub-sprite loop. The object keeps its phase, the tiles stay
                            // as they are, and later sub-sprites are not tested against it.
                            if (this.bullets[i].isDying() && this.player.spriteKind == 4) {
                                this.player.subSprites[j].alive = false;
                                this.player.subSprites[j].speedY = -10;
                                this.player.subSprites[j].timer = 0;
                                break;
                            }
                            // In every other case the object ends the same way as on a sub-hitbox
                            // hit: phase 6, then the same tile rewrite around its cell.
                            this.bullets[i].setPhase((byte) 6);
                            // Rebuild the map tiles around the object's cell
                            int tIdx = this.bullets[i].y / this.map.tileHeight * this.map.mapWidth + this.bullets[i].x / this.map.tileWidth;
                            this.map.tiles[tIdx - this.map.mapWidth] = this.map.baseTiles[tIdx - this.map.mapWidth];
                            this.map.tiles[tIdx - this.map.mapWidth - 1] = this.map.baseTiles[tIdx - this.map.mapWidth - 1];
                            // This lower-half rewrite matches the sub-hitbox branch rule for rule,
                            // and any change to one copy must be made in the other.
                            if (this.map.costs[tIdx + this.map.mapWidth * 2] >= 80 && this.map.costs[tIdx + this.map.mapWidth * 2] <= 93) {
                                if (this.map.tiles[tIdx + this.map.mapWidth * 2] == 99) {
                                    this.map.tiles[tIdx] = 1;
                                    this.map.tiles[tIdx - 1] = 1;
                                    if (this.map.costs[tIdx - 2] >= 80 && this.map.costs[tIdx - 2] <= 93) {
                                        if (this.map.tiles[tIdx - 2] != 99) {
                                            if (this.map.costs[tIdx + this.map.mapWidth * 2 - 2] >= 80 && this.map.costs[tIdx + this.map.mapWidth * 2 - 2] <= 93) {
                                                if (this.map.tiles[tIdx + this.map.mapWidth * 2 - 2] != 99) {
                                                    this.map.tiles[tIdx - 2] = 98;
                                                }
                                            } else if (this.map.baseTiles[tIdx - 2] == -1) {
                                                this.map.tiles[tIdx - 2] = 98;
                                            } else {
                                                this.map.tiles[tIdx - 2] = this.map.baseTiles[tIdx - 2];
                                            }
                                        }
                                    } else if (this.map.costs[tIdx + this.map.mapWidth * 2 - 2] >= 80 && this.map.costs[tIdx + this.map.mapWidth * 2 - 2] <= 93) {
                                        if (this.map.tiles[tIdx + this.map.mapWidth * 2 - 2] != 99) {
                                            if (this.map.baseTiles[tIdx - 2] == -1) {
                                                this.map.tiles[tIdx - 2] = 98;
                                            } else {
                                                this.map.tiles[tIdx - 2] = this.map.baseTiles[tIdx - 2];
                                            }
                                        }
                                    } else if (this.map.baseTiles[tIdx - 2] == -1) {
                                        this.map.tiles[tIdx - 2] = 98;
                                    } else {
                                        this.map.tiles[tIdx - 2] = this.map.baseTiles[tIdx - 2];
                                    }
                                    if (this.map.costs[tIdx + 2] >= 80 && this.map.costs[tIdx + 2] <= 93) {
                                        if (this.map.tiles[tIdx + 2] != 99) {
                                            if (this.map.costs[tIdx + this.map.mapWidth * 2 + 2] >= 80 && this.map.costs[tIdx + this.map.mapWidth * 2 + 2] <= 93) {
                                                if (this.map.tiles[tIdx + this.map.mapWidth * 2 + 2] != 99) {
                                                    this.map.tiles[tIdx + 1] = 97;
                                                }
                                            } else if (this.map.baseTiles[tIdx + 1] == -1) {
                                                this.map.tiles[tIdx + 1] = 97;
                                            } else {
                                                this.map.tiles[tIdx + 1] = this.map.baseTiles[tIdx + 1];
                                            }
                                        }
                                    } else if (this.map.costs[tIdx + this.map.mapWidth * 2 + 2] >= 80 && this.map.costs[tIdx + this.map.mapWidth * 2 + 2] <= 93) {
                                        if (this.map.tiles[tIdx + this.map.mapWidth * 2 + 2] != 99) {
                                            if (this.map.baseTiles[tIdx + 1] == -1) {
                                                this.map.tiles[tIdx + 1] = 97;
                                            } else {
                                                this.map.tiles[tIdx + 1] = this.map.baseTiles[tIdx + 1];
                                            }
                                        }
                                    } else if (this.map.baseTiles[tIdx + 1] == -1) {
                                        this.map.tiles[tIdx + 1] = 97;
                                    } else {
                                        this.map.tiles[tIdx + 1] = this.map.baseTiles[tIdx + 1];
                                    }
                                } else {
                                    if (this.map.costs[tIdx - 2] >= 80 && this.map.costs[tIdx - 2] <= 93) {
                                        if (this.map.tiles[tIdx - 2] == 99) {
                                            this.map.tiles[tIdx - 1] = -1;
                                        } else if (this.map.costs[tIdx + this.map.mapWidth * 2 - 2] >= 80 && this.map.costs[tIdx + this.map.mapWidth * 2 - 2] <= 93) {
                                            if (this.map.tiles[tIdx + this.map.mapWidth * 2 - 2] == 99) {
                                                this.map.tiles[tIdx - 1] = 97;
                                            } else {
                                                this.map.tiles[tIdx - 1] = -1;
                                            }
                                        } else {
                                            this.map.tiles[tIdx - 1] = this.map.baseTiles[tIdx - 1];
                                        }
                                    } else if (this.map.costs[tIdx + this.map.mapWidth * 2 - 2] >= 80 && this.map.costs[tIdx + this.map.mapWidth * 2 - 2] <= 93) {
                                        if (this.map.tiles[tIdx + this.map.mapWidth * 2 - 2] == 99) {
                                            this.map.tiles[tIdx - 1] = 97;
                                        } else {
                                            this.map.tiles[tIdx - 1] = -1;
                                        }
                                    } else {
                                        this.map.tiles[tIdx - 1] = this.map.baseTiles[tIdx - 1];
                                    }
                                    if (this.map.costs[tIdx + 2] >= 80 && this.map.costs[tIdx + 2] <= 93) {
                                        if (this.map.tiles[tIdx + 2] == 99) {
                                            this.map.tiles[tIdx] = -1;
                                        } else if (this.map.costs[tIdx + this.map.mapWidth * 2 + 2] >= 80 && this.map.costs[tIdx + this.map.mapWidth * 2 + 2] <= 93) {
                                            if (this.map.tiles[tIdx + this.map.mapWidth * 2 + 2] == 99) {
                                                this.map.tiles[tIdx] = 98;
                                            } else {
                                                this.map.tiles[tIdx] = -1;
                                            }
                                        } else {
                                            this.map.tiles[tIdx] = this.map.baseTiles[tIdx];
                                        }
                                    } else if (this.map.costs[tIdx + this.map.mapWidth * 2 + 2] >= 80 && this.map.costs[tIdx + this.map.mapWidth * 2 + 2] <= 93) {
                                        if (this.map.tiles[tIdx + this.map.mapWidth * 2 + 2] == 99) {
                                            this.map.tiles[tIdx] = 98;
                                        } else {
                                            this.map.tiles[tIdx] = -1;
                                        }
                                    } else {
                                        this.map.tiles[tIdx] = this.map.baseTiles[tIdx];
                                    }
                                }
                            } else {
                                this.map.tiles[tIdx] = this.map.baseTiles[tIdx];
                                this.map.tiles[tIdx - 1] = this.map.baseTiles[tIdx - 1];
                            }
                            // Upper-half rewrite, identical to the sub-hitbox branch, including
                            // the skip when the cell two rows above is an in-band 99.
                            if (this.map.costs[tIdx - this.map.mapWidth * 2] >= 80 && this.map.costs[tIdx - this.map.mapWidth * 2] <= 93) {
                                if (this.map.tiles[tIdx - this.map.mapWidth * 2] != 99) {
                                    if (this.map.costs[tIdx - 2] >= 80 && this.map.costs[tIdx - 2] <= 93) {
                                        if (this.map.tiles[tIdx - 2] == 99) {
                                            if (this.map.costs[tIdx - this.map.mapWidth * 2 - 2] >= 80 && this.map.costs[tIdx - this.map.mapWidth * 2 - 2] <= 93) {
                                                if (this.map.tiles[tIdx - this.map.mapWidth * 2 - 2] == 99) {
                                                    this.map.tiles[tIdx - this.map.mapWidth * 2 - 1] = this.map.baseTiles[tIdx - this.map.mapWidth * 2 - 1];
                                                } else {
                                                    this.map.tiles[tIdx - this.map.mapWidth * 2 - 1] = 97;
                                                }
                                            } else {
                                                this.map.tiles[tIdx - this.map.mapWidth * 2 - 1] = 97;
                                            }
                                        } else {
                                            this.map.tiles[tIdx - this.map.mapWidth * 2 - 1] = this.map.baseTiles[tIdx - this.map.mapWidth * 2 - 1];
                                            if (this.map.costs[tIdx - this.map.mapWidth * 2 - 2] >= 80 && this.map.costs[tIdx - this.map.mapWidth * 2 - 2] <= 93) {
                                                if (this.map.tiles[tIdx - this.map.mapWidth * 2 - 2] != 99) {
                                                    this.map.tiles[tIdx - this.map.mapWidth * 2 - 2] = this.map.baseTiles[tIdx - this.map.mapWidth * 2 - 2];
                                                }
                                            } else {
                                                this.map.tiles[tIdx - this.map.mapWidth * 2 - 2] = this.map.baseTiles[tIdx - this.map.mapWidth * 2 - 2];
                                            }
                                        }
                                    } else {
                                        this.map.tiles[tIdx - this.map.mapWidth * 2 - 1] = this.map.baseTiles[tIdx - this.map.mapWidth * 2 - 1];
                                        if (this.map.costs[tIdx - this.map.mapWidth * 2 - 2] >= 80 && this.map.costs[tIdx - this.map.mapWidth * 2 - 2] <= 93) {
                                            if (this.map.tiles[tIdx - this.map.mapWidth * 2 - 2] != 99) {
                                                this.map.tiles[tIdx - this.map.mapWidth * 2 - 2] = this.map.baseTiles[tIdx - this.map.mapWidth * 2 - 2];
                                            }
                                        } else {
                                            this.map.tiles[tIdx - this.map.mapWidth * 2 - 2] = this.map.baseTiles[tIdx - this.map.mapWidth * 2 - 2];
                                        }
                                    }
                                    if (this.map.costs[tIdx + 2] >= 80 && this.map.costs[tIdx + 2] <= 93) {
                                        if (this.map.tiles[tIdx + 2] == 99) {
                                            if (this.map.costs[tIdx - this.map.mapWidth * 2 + 2] >= 80 && this.map.costs[tIdx - this.map.mapWidth * 2 + 2] <= 93) {
                                                if (this.map.tiles[tIdx - this.map.mapWidth * 2 + 2] == 99) {
                                                    this.map.tiles[tIdx - this.map.mapWidth * 2] = this.map.baseTiles[tIdx - this.map.mapWidth * 2];
                                                } else {
                                                    this.map.tiles[tIdx - this.map.mapWidth * 2] = 98;
                                                }
                                            } else {
                                                this.map.tiles[tIdx - this.map.mapWidth * 2] = 98;
                                            }
                                        } else {
                                            this.map.tiles[tIdx - this.map.mapWidth * 2] = this.map.baseTiles[tIdx - this.map.mapWidth * 2];
                                            if (this.map.costs[tIdx - this.map.mapWidth * 2 + 2] >= 80 && this.map.costs[tIdx - this.map.mapWidth * 2 + 2] <= 93) {
                                                if (this.map.tiles[tIdx - this.map.mapWidth * 2 + 2] != 99) {
                                                    this.map.tiles[tIdx - this.map.mapWidth * 2 + 1] = this.map.baseTiles[tIdx - this.map.mapWidth * 2 + 1];
                                                }
                                            } else {
                                                this.map.tiles[tIdx - this.map.mapWidth * 2 + 1] = this.map.baseTiles[tIdx - this.map.mapWidth * 2 + 1];
                                            }
                                        }
                                    } else {
                                        this.map.tiles[tIdx - this.map.mapWidth * 2] = this.map.baseTiles[tIdx - this.map.mapWidth * 2];
                                        if (this.map.costs[tIdx - this.map.mapWidth * 2 + 2] >= 80 && this.map.costs[tIdx - this.map.mapWidth * 2 + 2] <= 93) {
                                            if (this.map.tiles[tIdx - this.map.mapWidth * 2 + 2] != 99) {
                                                this.map.tiles[tIdx - this.map.mapWidth * 2 + 1] = this.map.baseTiles[tIdx - this.map.mapWidth * 2 + 1];
                                            }
                                        } else {
                                            this.map.tiles[tIdx - this.map.mapWidth * 2 + 1] = this.map.baseTiles[tIdx - this.map.mapWidth * 2 + 1];
                                        }
                                    }
                                }
                            } else {
                                if (this.map.costs[tIdx - 2] >= 80 && this.map.costs[tIdx - 2] <= 93) {
                                    if (this.map.tiles[tIdx - 2] == 99) {
                                        if (this.map.costs[tIdx - this.map.mapWidth * 2 - 2] >= 80 && this.map.costs[tIdx - this.map.mapWidth * 2 - 2] <= 93) {
                                            if (this.map.tiles[tIdx - this.map.mapWidth * 2 - 2] == 99) {
                                                this.map.tiles[tIdx - this.map.mapWidth * 2 - 1] = this.map.baseTiles[tIdx - this.map.mapWidth * 2 - 1];
                                            } else {
                                                this.map.tiles[tIdx - this.map.mapWidth * 2 - 1] = 97;
                                            }
                                        } else {
                                            this.map.tiles[tIdx - this.map.mapWidth * 2 - 1] = 97;
                                        }
                                    } else {
                                        this.map.tiles[tIdx - this.map.mapWidth * 2 - 1] = this.map.baseTiles[tIdx - this.map.mapWidth * 2 - 1];
                                        if (this.map.costs[tIdx - this.map.mapWidth * 2 - 2] >= 80 && this.map.costs[tIdx - this.map.mapWidth * 2 - 2] <= 93) {
                                            if (this.map.tiles[tIdx - this.map.mapWidth * 2 - 2] != 99) {
                                                this.map.tiles[tIdx - this.map.mapWidth * 2 - 2] = this.map.baseTiles[tIdx - this.map.mapWidth * 2 - 2];
                                            }
                                        } else {
                                            this.map.tiles[tIdx - this.map.mapWidth * 2 - 2] = this.map.baseTiles[tIdx - this.map.mapWidth * 2 - 2];
                                        }
                                    }
                                } else {
                                    this.map.tiles[tIdx - this.map.mapWidth * 2 - 1] = this.map.baseTiles[tIdx - this.map.mapWidth * 2 - 1];
                                    if (this.map.costs[tIdx - this.map.mapWidth * 2 - 2] >= 80 && this.map.costs[tIdx - this.map.mapWidth * 2 - 2] <= 93) {
                                        if (this.map.tiles[tIdx - this.map.mapWidth * 2 - 2] != 99) {
                                            this.map.tiles[tIdx - this.map.mapWidth * 2 - 2] = this.map.baseTiles[tIdx - this.map.mapWidth * 2 - 2];
                                        }
                                    } else {
                                        this.map.tiles[tIdx - this.map.mapWidth * 2 - 2] = this.map.baseTiles[tIdx - this.map.mapWidth * 2 - 2];
                                    }
                                }
                                if (this.map.costs[tIdx + 2] >= 80 && this.map.costs[tIdx + 2] <= 93) {
                                    if (this.map.tiles[tIdx + 2] == 99) {
                                        if (this.map.costs[tIdx - this.map.mapWidth * 2 + 2] >= 80 && this.map.costs[tIdx - this.map.mapWidth * 2 + 2] <= 93) {
                                            if (this.map.tiles[tIdx - this.map.mapWidth * 2 + 2] == 99) {
                                                this.map.tiles[tIdx - this.map.mapWidth * 2] = this.map.baseTiles[tIdx - this.map.mapWidth * 2];
                                            } else {
                                                this.map.tiles[tIdx - this.map.mapWidth * 2] = 98;
                                            }
                                        } else {
                                            this.map.tiles[tIdx - this.map.mapWidth * 2] = 98;
                                        }
                                    } else {
                                        this.map.tiles[tIdx - this.map.mapWidth * 2] = this.map.baseTiles[tIdx - this.map.mapWidth * 2];
                                        if (this.map.costs[tIdx - this.map.mapWidth * 2 + 2] >= 80 && this.map.costs[tIdx - this.map.mapWidth * 2 + 2] <= 93) {
                                            if (this.map.tiles[tIdx - this.map.mapWidth * 2 + 2] != 99) {
                                                this.map.tiles[tIdx - this.map.mapWidth * 2 + 1] = this.map.baseTiles[tIdx - this.map.mapWidth * 2 + 1];
                                            }
                                        } else {
                                            this.map.tiles[tIdx - this.map.mapWidth * 2 + 1] = this.map.baseTiles[tIdx - this.map.mapWidth * 2 + 1];
                                        }
                                    }
                                } else {
                                    this.map.tiles[tIdx - this.map.mapWidth * 2] = this.map.baseTiles[tIdx - this.map.mapWidth * 2];
                                    if (this.map.costs[tIdx - this.map.mapWidth * 2 + 2] >= 80 && this.map.costs[tIdx - this.map.mapWidth * 2 + 2] <= 93) {
                                        if (this.map.tiles[tIdx - this.map.mapWidth * 2 + 2] != 99) {
                                            this.map.tiles[tIdx - this.map.mapWidth * 2 + 1] = this.map.baseTiles[tIdx - this.map.mapWidth * 2 + 1];
                                        }
                                    } else {
                                        this.map.tiles[tIdx - this.map.mapWidth * 2 + 1] = this.map.baseTiles[tIdx - this.map.mapWidth * 2 + 1];
                                    }
                                }
                            }
                            // Unlike the sub-hitbox branch, hitCount and item unlocking here are
                            // not limited to effect-type objects. A dying object hit by a
                            // spriteKind 3 sub-sprite therefore also unlocks its bonus or coin
                            // item.
                            if (this.bullets[i].hitCount == 0) {
                                this.bullets[i].hitCount++;
                            }
                            // Applies the same type 90 and type 91 selection and hitCount 0 guard
                            // as the sub-hitbox branch.
                            switch (this.bullets[i].getType()) {
                                case 90:
                                    if (this.bonusItems != null && this.bullets[i].getPoints() < this.bonusItems.length && this.bonusItems[this.bullets[i].getPoints()] != null
                                            && this.bonusItems[this.bullets[i].getPoints()].alive && this.bonusItems[this.bullets[i].getPoints()].hitCount == 0) {
                                        this.bonusItems[this.bullets[i].getPoints()].hitCount++;
                                    }
                                    break;
                                case 91:
                                    if (this.coinItems != null && this.bullets[i].getPoints() < this.coinItems.length && this.coinItems[this.bullets[i].getPoints()] != null
                                            && this.coinItems[this.bullets[i].getPoints()].alive && this.coinItems[this.bullets[i].getPoints()].hitCount == 0) {
                                        this.coinItems[this.bullets[i].getPoints()].hitCount++;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            // The sub-sprite that made the hit is removed last, with the same
                            // speedY of -10 and timer reset used in the spriteKind 4 case, and the
                            // loop then moves on to the next sub-sprite.
                            this.player.subSprites[j].alive = false;
                            this.player.subSprites[j].speedY = -10;
                            this.player.subSprites[j].timer = 0;
                        }
                    }
                }
                // Only effect-type objects damage the player, through touches() on the object
                // itself or, if that misses, on its parts. Player state 6 and the invincible flag
                // both block the damage.
                if (this.player.touches(this.bullets[i]) && this.bullets[i].isEffectType()) {
                    // A hit clears timer and frame and sets mode 2. In state 8 the player is
                    // bounced instead: speedY -10, and speedX +2 when facing is 1 and -2
                    // otherwise. In any other state the player gets phase 6.
                    if (this.player.state != 6 && !this.player.invincible) {
                        this.player.timer = 0;
                        this.player.frame = 0;
                        this.player.setMode(2);
                        if (this.player.state == 8) {
                            this.player.speedY = -10;
                            this.player.speedX = this.player.facing == 1 ? 2 : -2;
                        } else {
                            this.player.setPhase((byte) 6);
                        }
                    }
                } else if (this.bullets[i].parts != null && this.bullets[i].isEffectType()) {
                    // Parts are tested only when the object itself was not touched. The loop has
                    // no break, so several parts can hit in one pass, and the state and invincible
                    // tests are evaluated again for each part.
                    for (int j = 0; j < this.bullets[i].parts.length; j++) {
                        if (this.bullets[i].parts[j] != null && this.player.touches(this.bullets[i].parts[j]) && this.bullets[i].parts[j].alive && this.player.state != 6 && !this.player.invincible) {
                            this.player.timer = 0;
                            this.player.frame = 0;
                            // The touched part is switched off whatever the player's state, so it
                            // cannot hit again while alive stays false.
                            this.bullets[i].parts[j].alive = false;
                            this.player.setMode(2);
                            if (this.player.state == 8) {
                                this.player.speedY = -10;
                                this.player.speedX = this.player.facing == 1 ? 2 : -2;
                            } else {
                                this.player.setPhase((byte) 6);
                            }
                        }
                    }
                }
            }
        }
        // Boss contact uses collidesWith and does not depend on the slot loop. Type 75 heals 2 and
        // type 76 heals the player's healValue. Any other type heals by whatever healAmount last
        // held, for example 2 if a coin was collected in an earlier call.
        if (this.boss != null && this.boss.alive && this.player.collidesWith(this.boss)) {
            switch (this.boss.getType()) {
                case 75:
                    this.healAmount = 2;
                    break;
                case 76:
                    this.healAmount = this.player.healValue;
                    break;
                default:
                    break;
            }
            // The heal is applied once, because alive is cleared right after and the guard above
            // then skips the boss in later calls.
            this.player.applyHeal(this.healAmount);
            this.boss.alive = false;
            this.changed = true;
            this.animStep = 0;
        }
        // A bonus item can be collected only after a type 90 hit has raised its hitCount, either
        // in an earlier call or in this call's slot loop.
        if (this.bonusItems != null) {
            for (int i = 0; i < this.bonusItems.length; i++) {
                if (this.bonusItems[i] != null && this.bonusItems[i].alive && this.bonusItems[i].hitCount > 0 && this.player.collidesWith(this.bonusItems[i])) {
                    this.bonusItems[i].alive = false;
                    this.changed = true;
                    this.animStep = 0;
                    // The popup receives the player's position together with map.velocityX and
                    // map.cameraY. The final false is the only argument that differs from the coin
                    // popup, which passes true.
                    this.bonusItems[i].spawnPopup(this.player.x, this.player.y, this.map.velocityX, this.map.cameraY, false);
                    // On flagged maps every bonus marks the same collected index, the first
                    // cellNeighbors entry for this world and level. Otherwise bonusIds gives item
                    // i its own index, so bonusIds must be as long as bonusItems.
                    if (this.map.flagged) {
                        this.collected[MapState.cellNeighbors[this.world][this.level][0]] = true;
                    } else {
                        this.collected[this.bonusIds[i]] = true;
                    }
                }
            }
        }
        // Coin items follow the same unlock rule, raised by type 91 hits instead of type 90.
        if (this.coinItems != null) {
            for (int i = 0; i < this.coinItems.length; i++) {
                if (this.coinItems[i] != null && this.coinItems[i].alive && this.coinItems[i].hitCount > 0 && this.player.collidesWith(this.coinItems[i])) {
                    this.coinItems[i].alive = false;
                    this.changed = true;
                    this.animStep = 0;
                    this.coinItems[i].spawnPopup(this.player.x, this.player.y, this.map.velocityX, this.map.cameraY, true);
                    // A coin does not heal directly; it only stores 2 in healAmount. Because the
                    // boss check runs earlier in this method, that value is used by a boss contact
                    // in a later call, and only when the boss type is neither 75 nor 76.
                    this.healAmount = 2;
                }
            }
        }
    }
}
