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

        /**
         * Scrolls the view one step in state.moveDirection (1 = left, 2 = right): 10 pixels, or 3
         * in slow mode. Other directions do nothing.
         */
        public void update()
        {
                switch(state.moveDirection)
                {
                case 1:
                        MapState.cameraX-=state.slowMode?3:10;
                        group.scrollX(-(state.slowMode?3:10));
                        break;
                case 2:
                        MapState.cameraX+=state.slowMode?3:10;
                        group.scrollX((state.slowMode?3:10));
                        break;
                }
        }
}
