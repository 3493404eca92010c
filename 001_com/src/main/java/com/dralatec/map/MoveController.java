package com.dralatec.map;

import com.dralatec.group.LayerGroup;

public class MoveController
{
        private MapState state;
        private LayerGroup group;

        public MoveController(MapState state,LayerGroup group){
                this.state=state;
                this.group=group;
        }

        public void applyMove()
        {
                switch(state.moveDirection)
                {
                case 1:
                        state.velocityX-=state.slowMode?3:10;
                        group.scrollX(-(state.slowMode?3:10));
                        break;
                case 2:
                        state.velocityX+=state.slowMode?3:10;
                        group.scrollX((state.slowMode?3:10));
                        break;
                }
        }
}
