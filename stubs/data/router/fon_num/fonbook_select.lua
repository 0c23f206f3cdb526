<div class="formular">
<input type="radio" name="bookid" value="0" id="uiBookid:0" checked><label for="uiBookid:0">Telefonbuch</label>
</div>
